/*
 * Sends each cloud action the way the host sends it, to a stub cloud process started once for the
 * class, and waits for the stub's log lines showing the HTTP request and the resulting light
 * state. The stub starts with two lights and one scene, and values() fills in the base URL and
 * token that every action needs.
 */
package io.mellevex.iotool.actionprovider.lifx.receiver;

import static org.junit.Assert.assertEquals;

import io.mellevex.iotool.example.HostExample;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The cloud actions, sent as the host sends them, against stubs/LifxCloudApi.java on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CloudActionsTest {

  private static StubProcess cloud;
  private static String base;

  @BeforeClass
  public static void startCloud() throws Exception {
    cloud = new StubProcess("stubs/LifxCloudApi.java", "0", "d073d5000001,Kitchen,off", "d073d5000002,Desk,off",
        "scene:evening=Kitchen+Desk:on");
    base = "http://" + cloud.await("listening on ").substring("listening on ".length());
  }

  @AfterClass
  public static void stopCloud() {
    cloud.stop();
  }

  private static Map<String, String> values(String... pairs) {
    Map<String, String> values = new HashMap<>();
    values.put("urldata", base + "/v1/lights/");
    values.put("token", "secret");
    // Pairs are key then value, and later pairs override the defaults, as the empty token in the
    // mistakes test does.
    for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
    return values;
  }

  @Test
  public void onOffPutsPowerAndDuration() throws Exception {
    HostExample.send("IoToolActionProviderLIFXOnOff", values("selector", "label:Kitchen", "power", "true", "duration", "250ms"));
    // 250ms becomes 0.25 seconds in the request body.
    cloud.await("PUT /v1/lights/label:Kitchen/state body=power=on&duration=0.25 auth=ok");
    cloud.await("  Kitchen power=on");
  }

  @Test
  public void togglePostsToTheSelector() throws Exception {
    HostExample.send("IoToolActionProviderLIFXToggle", values("selector", "id:d073d5000002"));
    cloud.await("POST /v1/lights/id:d073d5000002/toggle body= auth=ok");
    // The expected text stops at power=, so the check does not fix which state the toggle left.
    cloud.await("  Desk power=");
  }

  @Test
  public void colorHsbClampsHueBrightnessSaturationAndKelvin() throws Exception {
    // Each value is clamped to its range: red 400 gives hue 360.0, green -1 gives brightness 0.0,
    // blue 0.5 stays as saturation, and kelvin 12000 drops to 9000; 2m is 120 seconds.
    HostExample.send("IoToolActionProviderLIFXColorHSB",
        values("selector", "all", "power", "true", "red", "400", "blue", "0.5", "green", "-1", "kelvin", "12000", "duration", "2m"));
    cloud.await("PUT /v1/lights/all/state body=power=on&duration=120.0&color=hue:360.0 brightness:0.0 saturation:0.5 kelvin:9000 auth=ok");
  }

  @Test
  public void colorRgbClampsEachChannel() throws Exception {
    // 300 is capped at 255 and -5 is raised to 0, while 128 passes; 1h is 3600 seconds.
    HostExample.send("IoToolActionProviderLIFXColorRGB",
        values("selector", "label:Desk", "power", "true", "red", "300", "green", "-5", "blue", "128", "duration", "1h"));
    cloud.await("PUT /v1/lights/label:Desk/state body=power=on&duration=3600.0&color=rgb:255,0,128 auth=ok");
  }

  @Test
  public void colorWhiteClampsBrightnessAndKelvin() throws Exception {
    // Kelvin 1000 is raised to 2500 and brightness 1.4 is capped at 1.0; 1d is 86400 seconds.
    HostExample.send("IoToolActionProviderLIFXColorWhite",
        values("selector", "all", "power", "false", "color", "1000", "brightness", "1.4", "duration", "1d"));
    cloud.await("PUT /v1/lights/all/state body=power=off&duration=86400.0&brightness=1.0&color=kelvin:2500 auth=ok");
  }

  @Test
  public void sceneIsActivatedById() throws Exception {
    Map<String, String> values = values("selector", "evening");
    values.put("urldata", base + "/v1/scenes/scene_id:");
    HostExample.send("IoToolActionProviderLIFXActivateScene", values);
    cloud.await("PUT /v1/scenes/scene_id:evening/activate body= auth=ok");
    cloud.await("  Kitchen power=on");
  }

  @Test
  public void harmlessMistakesKeepDefaultsOrAreRefused() throws Exception {
    // An unparsable duration falls back to 1.0 second, and with an empty token the stub logs
    // auth=missing and answers 401.
    HostExample.send("IoToolActionProviderLIFXOnOff", values("selector", "all", "power", "true", "duration", "soon", "token", ""));
    cloud.await("PUT /v1/lights/all/state body=power=on&duration=1.0 auth=missing");
    cloud.await("  -> 401");
    // A non-numeric red value falls back to hue 0.0, while the other fields are used as given.
    HostExample.send("IoToolActionProviderLIFXColorHSB",
        values("selector", "all", "power", "true", "red", "blue", "blue", "1", "green", "1", "kelvin", "3500"));
    cloud.await("PUT /v1/lights/all/state body=power=on&duration=1.0&color=hue:0.0 brightness:1.0 saturation:1.0 kelvin:3500 auth=ok");
  }

  @Test
  public void durationsScaleByTheirUnit() {
    // parseDuration returns whole seconds, and a bare number counts as seconds.
    IoToolActionProviderLIFXOnOff onOff = new IoToolActionProviderLIFXOnOff();
    assertEquals(10, onOff.parseDuration("10"));
    assertEquals(10, onOff.parseDuration("10s"));
    assertEquals(300, onOff.parseDuration("5m"));
    assertEquals(7200, onOff.parseDuration("2h"));
    assertEquals(86400, onOff.parseDuration("1d"));
  }
}
