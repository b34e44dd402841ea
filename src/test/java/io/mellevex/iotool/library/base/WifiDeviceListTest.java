/*
 * Drives the WifiDeviceList activity under Robolectric. start() launches it with a
 * SENSOR_CATEGORY_TYPE extra and returns the WifiNetworkList it shows. scan() plays the system's
 * part by setting shadow scan results, broadcasting SCAN_RESULTS_AVAILABLE_ACTION and running the
 * main looper. Each test then checks what the list or the finished activity holds.
 */
package io.mellevex.iotool.library.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.LinearLayout;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WifiDeviceListTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

  private ActivityController<WifiDeviceList> controller;

  private WifiNetworkList start() {
    Intent i = new Intent(app, WifiDeviceList.class).putExtra("SENSOR_CATEGORY_TYPE", "Weather");
    controller = Robolectric.buildActivity(WifiDeviceList.class, i).setup();
    LinearLayout root = controller.get().findViewById(R.id.root);
    // The list is taken to be the root layout's last child, so a view placed after it in the
    // layout would make this cast fail.
    return (WifiNetworkList) root.getChildAt(root.getChildCount() - 1);
  }

  private void scan(String... ssidBssid) {
    // Arguments come in SSID, BSSID pairs, and integer division drops an unpaired trailing SSID.
    ScanResult[] results = new ScanResult[ssidBssid.length / 2];
    for (int i = 0; i < results.length; i++) {
      results[i] = new ScanResult();
      results[i].SSID = ssidBssid[2 * i];
      results[i].BSSID = ssidBssid[2 * i + 1];
    }
    shadowOf(wifi).setScanResults(List.of(results));
    app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    // The broadcast is delivered only when the main looper runs, so without idle() the list would
    // still be empty when the test looks at it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void enablesWifiListsScanAndReturnsTappedBssid() {
    wifi.setWifiEnabled(false);
    WifiNetworkList list = start();
    assertTrue(wifi.isWifiEnabled());
    scan("Home", "aa:bb:cc:dd:ee:01", "Cafe", "aa:bb:cc:dd:ee:02");
    Fixture.tap(list, 1);
    Fixture.tap(list, 1);
    Activity a = (Activity) list.getContext();
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    // Row 1 is Cafe, and its BSSID, scanned in lower case, comes back in upper case together with
    // the category passed at start.
    assertEquals("AA:BB:CC:DD:EE:02", shadowOf(a).getResultIntent().getStringExtra("device_address"));
    assertEquals("Weather", shadowOf(a).getResultIntent().getStringExtra("SENSOR_CATEGORY_TYPE"));
    assertTrue(a.isFinishing());
  }

  @Test
  public void listsEachSsidAndBssidOnceAndOnlyWhileEnabled() {
    WifiNetworkList list = start();
    scan("Home", "aa:bb:cc:dd:ee:01", "Home", "AA:BB:CC:DD:EE:01", "Cafe", "aa:bb:cc:dd:ee:01");
    scan("Home", "aa:bb:cc:dd:ee:01");
    // Home with the same BSSID in either case gives one row, while Cafe with that BSSID gives its
    // own. Rows are therefore told apart by SSID plus upper-cased BSSID, and the repeat scan adds
    // nothing.
    assertEquals(List.of("Home\nAA:BB:CC:DD:EE:01", "Cafe\nAA:BB:CC:DD:EE:01"), Fixture.rows(list));
    wifi.setWifiEnabled(false);
    scan("Late", "aa:bb:cc:dd:ee:03");
    // Once Wi-Fi is off, a further scan broadcast adds no row.
    assertEquals(2, list.getCount());
  }

  @Test
  public void leavingWithoutAChoiceReleasesTheScanReceiver() {
    start();
    Intent results = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    assertEquals(1, shadowOf(app).getReceiversForIntent(results).size());
    controller.pause().stop().destroy();
    assertEquals(0, shadowOf(app).getReceiversForIntent(results).size());
  }
}
