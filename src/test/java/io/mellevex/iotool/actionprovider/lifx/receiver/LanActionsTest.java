package io.mellevex.iotool.actionprovider.lifx.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.mellevex.iotool.actionprovider.lifx.LightRegistry;
import io.mellevex.iotool.actionprovider.lifx.packet.PowerLevel;
import io.mellevex.iotool.example.HostExample;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The LAN actions P8-P13, sent as the host sends them, to two bulbs of stubs/LifxLanBulbs.java on loopback. */
@RunWith(RobolectricTestRunner.class)
public class LanActionsTest {

  private static StubProcess bulbs;
  private static String kitchenGroupId;
  private static String kitchenLocationId;

  @BeforeClass
  public static void startBulbs() throws Exception {
    bulbs = new StubProcess("stubs/LifxLanBulbs.java", "Kitchen,Downstairs,Home,on", "Desk,Upstairs,Office,off");
    String kitchen = bulbs.await("bulb Kitchen ");
    kitchenGroupId = kitchen.replaceAll(".* group_id=(\\w+) .*", "$1");
    kitchenLocationId = kitchen.replaceAll(".* location_id=(\\w+) .*", "$1");
    bulbs.await("ready");
  }

  @AfterClass
  public static void stopBulbs() {
    bulbs.stop();
  }

  private static Map<String, String> values(String... pairs) {
    Map<String, String> values = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
    return values;
  }

  @Test
  public void onOffSetsLightPowerOfTheOneMatchingLight() throws Exception {
    HostExample.send("IoToolActionProviderLIFXOnOffUDP", values("selector", "label:Desk", "power", "true", "duration", "2s"));
    bulbs.await("Desk SetLightPower level=65535 duration=2000");
    for (String line : bulbs.linesWithin(500)) assertTrue(line, !line.startsWith("Kitchen"));
  }

  @Test
  public void discoveryKeepsEachLightsIdAddressLabelPowerGroupAndLocation() throws Exception {
    HostExample.send("IoToolActionProviderLIFXToggleUDP", values("selector", "nothing"));
    Object[] lights = LightRegistry.getLights();
    assertEquals(2, lights.length);
    LightRegistry.Light kitchen = (LightRegistry.Light) lights[0];
    assertEquals("D0:73:D5:00:00:01", kitchen.getMacAddress().asString());
    assertEquals("/127.0.0.1", kitchen.getAddress().getAddress().toString());
    assertEquals("Kitchen", kitchen.getLabel());
    assertEquals(16, kitchen.getGroupId().array().length);
    assertEquals(16, kitchen.getLocationId().array().length);
    assertEquals("Desk", ((LightRegistry.Light) lights[1]).getLabel());
  }

  @Test
  public void toggleSendsTheOppositeOfTheLightsPower() throws Exception {
    HostExample.send("IoToolActionProviderLIFXToggleUDP", values("selector", "group_id:" + kitchenGroupId));
    bulbs.await("Kitchen SetPower level=0");
    Thread.sleep(1500);
    assertEquals(PowerLevel.OFF, ((LightRegistry.Light) LightRegistry.getLights()[0]).getPower());
    HostExample.send("IoToolActionProviderLIFXToggleUDP", values("selector", "group_id:" + kitchenGroupId));
    bulbs.await("Kitchen SetPower level=65535");
  }

  @Test
  public void colorHsbScalesHueSaturationAndBrightness() throws Exception {
    HostExample.send("IoToolActionProviderLIFXColorHSBUDP",
        values("selector", "id:D073D5000001", "power", "true", "red", "120", "blue", "1", "green", "0.5", "kelvin", "3500", "duration", "250ms"));
    bulbs.await("Kitchen SetColor hue=21845 saturation=65535 brightness=32767 kelvin=3500 duration=250");
  }

  @Test
  public void colorRgbGoesThroughHsvToEveryLight() throws Exception {
    HostExample.send("IoToolActionProviderLIFXColorRGBUDP",
        values("selector", "all", "power", "true", "red", "0", "green", "255", "blue", "0", "kelvin", "20000", "duration", "1s"));
    String first = bulbs.await("");
    String second = bulbs.await("");
    assertTrue(first + second, (first + second).contains("Kitchen SetColor hue=21845 saturation=65535 brightness=65535 kelvin=9000 duration=1000"));
    assertTrue(first + second, (first + second).contains("Desk SetColor hue=21845 saturation=65535 brightness=65535 kelvin=9000 duration=1000"));
  }

  @Test
  public void colorWhiteSendsNoHueNorSaturation() throws Exception {
    HostExample.send("IoToolActionProviderLIFXColorWhiteUDP",
        values("selector", "location_id:" + kitchenLocationId, "power", "true", "color", "4000", "brightness", "0.5", "duration", "x"));
    bulbs.await("Kitchen SetColor hue=0 saturation=0 brightness=32767 kelvin=4000 duration=0");
  }

  @Test
  public void selectorWithoutColonSendsNothing() throws Exception {
    HostExample.send("IoToolActionProviderLIFXOnOffUDP", values("selector", "Kitchen", "power", "false", "duration", "1s"));
    for (String line : bulbs.linesWithin(1000)) assertTrue(line, !line.contains(" Set"));
  }
}
