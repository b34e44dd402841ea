// Example, not a test: runs the library's Wi-Fi picker (WifiDeviceList) under Robolectric, feeds it
// two scan results plus a duplicate, prints the listed rows, taps the second and prints the result.
// Run: mvn -q test -Dtest=WifiPickerExample -Dsurefire.failIfNoSpecifiedTests=false
package io.mellevex.iotool.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import io.mellevex.iotool.library.base.R;
import io.mellevex.iotool.library.base.WifiDeviceList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiPickerExample {
  /**
   * Builds a scan result with only SSID and BSSID set; every other field keeps its default.
   */
  private static ScanResult network(String ssid, String bssid) {
    ScanResult r = new ScanResult();
    r.SSID = ssid;
    r.BSSID = bssid;
    return r;
  }

  @Test
  public void pickSecondNetwork() {
    Application app = RuntimeEnvironment.getApplication();
    WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    // The category extra set here is what the last line looks for in the result intent.
    Intent start = new Intent(app, WifiDeviceList.class).putExtra("SENSOR_CATEGORY_TYPE", "Weather");
    // setup takes the activity through create, start and resume, so it is on screen before any
    // scan results arrive.
    Activity picker = Robolectric.buildActivity(WifiDeviceList.class, start).setup().get();

    // The third result repeats the first network with its BSSID in upper case, to show how the
    // list treats a duplicate.
    shadowOf(wifi).setScanResults(List.of(network("Home", "aa:bb:cc:dd:ee:01"),
        network("Cafe", "aa:bb:cc:dd:ee:02"), network("Home", "AA:BB:CC:DD:EE:01")));
    app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    // Idling the main looper delivers the queued broadcast before the list is read.
    shadowOf(Looper.getMainLooper()).idle();

    LinearLayout root = picker.findViewById(R.id.root);
    // Takes the ListView to be the last child of the root layout.
    ListView list = (ListView) root.getChildAt(root.getChildCount() - 1);
    System.out.println("Listed networks (SSID / BSSID):");
    for (int i = 0; i < list.getCount(); i++) {
      // Line breaks in each item's text are printed as " / ".
      System.out.println("  " + i + ": " + list.getItemAtPosition(i).toString().replace("\n", " / "));
    }

    System.out.println("Tapping row 1");
    // Clicks position 1 with id 1, using a fresh row view from the adapter, as a tap on the second
    // row would.
    list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
    // Read from the activity's shadow, which records what the picker set as its result.
    int code = shadowOf(picker).getResultCode();
    Intent data = shadowOf(picker).getResultIntent();
    System.out.println("Result code: " + code + (code == Activity.RESULT_OK ? " (RESULT_OK)" : ""));
    System.out.println("device_address = " + data.getStringExtra("device_address"));
    System.out.println("SENSOR_CATEGORY_TYPE = " + data.getStringExtra("SENSOR_CATEGORY_TYPE"));
  }
}
