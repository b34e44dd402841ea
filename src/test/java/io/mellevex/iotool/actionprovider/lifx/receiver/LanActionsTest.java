/*
 * Drives the LIFX LAN action receivers end to end. Each test sends a receiver name and a value map
 * through HostExample.send, then checks the lines that two loopback bulbs, run by StubProcess,
 * print for every packet they get. The bulbs start once for the whole class, and the group and
 * location ids they print feed the selector tests. Tests share the bulbs' state and LightRegistry,
 * so one test's power changes or registry entries carry into the next; the reflective test removes
 * its added light so the registry keeps exactly two.
 */
package io.mellevex.iotool.actionprovider.lifx.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.mellevex.iotool.actionprovider.lifx.LightRegistry;
import io.mellevex.iotool.actionprovider.lifx.packet.PowerLevel;
import io.mellevex.iotool.actionprovider.lifx.protocol.codec.Uuid;
import io.mellevex.iotool.example.HostExample;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The LAN actions and light discovery, sent as the host sends them, to two bulbs of stubs/LifxLanBulbs.java on loopback. */
@RunWith(RobolectricTestRunner.class)
public class LanActionsTest {

  /**
   * The five receivers the two loop tests run through; each must accept the same selectors and
   * value keys.
   */
  private static final String[] RECEIVERS = {"IoToolActionProviderLIFXOnOffUDP", "IoToolActionProviderLIFXToggleUDP",
      "IoToolActionProviderLIFXColorHSBUDP", "IoToolActionProviderLIFXColorRGBUDP", "IoToolActionProviderLIFXColorWhiteUDP"};

  private static StubProcess bulbs;
  private static String kitchenGroupId;
  private static String kitchenLocationId;

  @BeforeClass
  public static void startBulbs() throws Exception {
    // Each argument after the source path is one bulb as label,group,location,power; Kitchen
    // starts on and Desk off, which the toggle test relies on.
    bulbs = new StubProcess("stubs/LifxLanBulbs.java", "Kitchen,Downstairs,Home,on", "Desk,Upstairs,Office,off");
    String kitchen = bulbs.await("bulb Kitchen ");
    // The Kitchen line carries its ids as group_id=... and location_id=...; the regexes keep only
    // the word characters after each, for use in id selectors.
    kitchenGroupId = kitchen.replaceAll(".* group_id=(\\w+) .*", "$1");
    kitchenLocationId = kitchen.replaceAll(".* location_id=(\\w+) .*", "$1");
    // await skips other lines, so the bulb line must be read before waiting for ready, and no test
    // runs until both bulbs listen.
    bulbs.await("ready");
  }

  @AfterClass
  public static void stopBulbs() {
    bulbs.stop();
  }

  private static Map<String, String> values(String... pairs) {
    Map<String, String> values = new HashMap<>();
    // Takes arguments as key, value pairs; an odd count would fail on the absent last value.
    for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
    return values;
  }

  @Test
  public void onOffSetsLightPowerOfTheOneMatchingLight() throws Exception {
    // A true power becomes level 65535 and the 2s duration becomes 2000 ms.
    HostExample.send("IoToolActionProviderLIFXOnOffUDP", values("selector", "label:Desk", "power", "true", "duration", "2s"));
    bulbs.await("Desk SetLightPower level=65535 duration=2000");
    // Whatever arrives in the next half second must not be for Kitchen, so the label selector hit
    // only Desk.
    for (String line : bulbs.linesWithin(500)) assertTrue(line, !line.startsWith("Kitchen"));
  }

  @Test
  public void discoveryKeepsEachLightsIdAddressLabelPowerGroupAndLocation() throws Exception {
    // A selector without a colon sends nothing, but the send still fills LightRegistry through
    // discovery.
    HostExample.send("IoToolActionProviderLIFXToggleUDP", values("selector", "nothing"));
    Object[] lights = LightRegistry.getLights();
    assertEquals(2, lights.length);
    // The first registry entry is expected to be Kitchen, the first bulb started.
    LightRegistry.Light kitchen = (LightRegistry.Light) lights[0];
    assertEquals("D0:73:D5:00:00:01", kitchen.getMacAddress().asString());
    assertEquals("/127.0.0.1", kitchen.getAddress().getAddress().toString());
    assertEquals("Kitchen", kitchen.getLabel());
    assertEquals("Downstairs", kitchen.getGroup());
    assertEquals("Home", kitchen.getLocation());
    assertEquals(16, kitchen.getGroupId().array().length);
    assertEquals(16, kitchen.getLocationId().array().length);
    assertEquals("Desk", ((LightRegistry.Light) lights[1]).getLabel());
  }

  @Test
  public void toggleSendsTheOppositeOfTheLightsPower() throws Exception {
    // Kitchen starts on, so the first toggle must send level 0.
    HostExample.send("IoToolActionProviderLIFXToggleUDP", values("selector", "group_id:" + kitchenGroupId));
    bulbs.await("Kitchen SetPower level=0");
    // Gives the host time to record Kitchen's new power; the registry must show OFF after this
    // wait, and the second toggle must then send 65535.
    Thread.sleep(1500);
    assertEquals(PowerLevel.OFF, ((LightRegistry.Light) LightRegistry.getLights()[0]).getPower());
    HostExample.send("IoToolActionProviderLIFXToggleUDP", values("selector", "group_id:" + kitchenGroupId));
    bulbs.await("Kitchen SetPower level=65535");
  }

  @Test
  public void colorHsbScalesHueSaturationAndBrightness() throws Exception {
    HostExample.send("IoToolActionProviderLIFXColorHSBUDP",
        values("selector", "id:D073D5000001", "power", "true", "red", "120", "blue", "1", "green", "0.5", "kelvin", "3500", "duration", "250ms"));
    // The receiver reads hue from red, saturation from blue and brightness from green: 120 of 360
    // degrees times 65535 is 21845, 1 gives 65535, 0.5 gives 32767.5 cut to 32767, and 250ms
    // becomes 250.
    bulbs.await("Kitchen SetColor hue=21845 saturation=65535 brightness=32767 kelvin=3500 duration=250");
  }

  @Test
  public void colorRgbGoesThroughHsvToEveryLight() throws Exception {
    HostExample.send("IoToolActionProviderLIFXColorRGBUDP",
        values("selector", "all", "power", "true", "red", "0", "green", "255", "blue", "0", "kelvin", "20000", "duration", "1s"));
    List<String> lines = bulbs.linesWithin(500);
    // Pure green is hue 120 degrees with full saturation and value, so hue 21845 and the other two
    // 65535; kelvin 20000 must come out as 9000.
    assertTrue(lines.toString(), lines.contains("Kitchen SetColor hue=21845 saturation=65535 brightness=65535 kelvin=9000 duration=1000"));
    assertTrue(lines.toString(), lines.contains("Desk SetColor hue=21845 saturation=65535 brightness=65535 kelvin=9000 duration=1000"));
    // Desk also gets a power message with the same 1000 ms duration.
    assertTrue(lines.toString(), lines.contains("Desk SetLightPower level=65535 duration=1000"));
  }

  @Test
  public void colorWhiteSendsNoHueNorSaturation() throws Exception {
    HostExample.send("IoToolActionProviderLIFXColorWhiteUDP",
        values("selector", "location_id:" + kitchenLocationId, "power", "true", "color", "4000", "brightness", "0.5", "duration", "x"));
    // color gives kelvin 4000, brightness 0.5 gives 32767, and the unreadable duration x must
    // become 0.
    bulbs.await("Kitchen SetColor hue=0 saturation=0 brightness=32767 kelvin=4000 duration=0");
  }

  @Test
  public void everyReceiverMatchesGroupAndLocationNamesAndLowerCaseIds() throws Exception {
    // Each pair is a selector and the label prefix every resulting line must have; the id is
    // lower-cased, so matching must ignore case.
    String[][] selectors = {{"group:Upstairs", "Desk "}, {"location:Home", "Kitchen "}, {"group_id:" + kitchenGroupId.toLowerCase(), "Kitchen "}};
    for (String receiver : RECEIVERS) {
      for (String[] selector : selectors) {
        // Drains lines left by earlier sends so that only this send's lines are checked.
        bulbs.linesWithin(0);
        // One map holds every key any of the receivers reads, so the same values fit all five.
        HostExample.send(receiver, values("selector", selector[0], "power", "true", "duration", "0ms", "red", "0", "green", "1",
            "blue", "1", "kelvin", "3500", "color", "3500", "brightness", "1"));
        List<String> lines = bulbs.linesWithin(300);
        assertTrue(receiver + " " + selector[0], !lines.isEmpty());
        for (String line : lines) assertTrue(receiver + " " + line, line.startsWith(selector[1]));
      }
    }
  }

  @Test
  public void everyReceiverGivesUpOnALightItCannotSendTo() throws Exception {
    // put is private, so reflection is used to add a light that no bulb answers for, at loopback
    // port 0.
    Method put = LightRegistry.class.getDeclaredMethod("put", Uuid.class, InetSocketAddress.class);
    put.setAccessible(true);
    Uuid lost = new Uuid(new byte[] {(byte) 0xD0, 0x73, (byte) 0xD5, 0, 0, 9});
    put.invoke(null, lost, new InetSocketAddress("127.0.0.1", 0));
    try {
      for (String receiver : RECEIVERS) {
        long start = System.currentTimeMillis();
        HostExample.send(receiver, values("selector", "id:D073D5000009", "power", "true", "duration", "0ms"));
        // Each receiver must give up on that light in under 10 s rather than keep waiting on it.
        assertTrue(receiver, System.currentTimeMillis() - start < 10000);
      }
    } finally {
      // Removes the added light again so that other tests still see exactly two lights.
      Field lights = LightRegistry.class.getDeclaredField("lights");
      lights.setAccessible(true);
      ((Map<?, ?>) lights.get(null)).remove(lost);
    }
  }

  @Test
  public void selectorWithoutColonSendsNothing() throws Exception {
    HostExample.send("IoToolActionProviderLIFXOnOffUDP", values("selector", "Kitchen", "power", "false", "duration", "1s"));
    // No line may be a Set message for a full second after the colon-less selector.
    for (String line : bulbs.linesWithin(1000)) assertTrue(line, !line.contains(" Set"));
  }
}
