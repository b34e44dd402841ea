/*
 * Runs the DeviceList picker under Robolectric with a shadowed Bluetooth adapter. Paired devices
 * are set on the adapter, the activity is started with a sensor category and profile, and the
 * choice is read from its result intent. Fixture.sensor installs a properties provider for the
 * Heart category, and its single column changes how devices are filtered and scanned.
 */
package io.mellevex.iotool.library.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();

  private BluetoothDevice device(int n, String name) {
    // The address takes n as its last digit, so n must stay between 0 and 9.
    BluetoothDevice d = bt.getRemoteDevice("00:11:22:33:44:0" + n);
    shadowOf(d).setName(name);
    return d;
  }

  private DeviceList start(int profile, BluetoothDevice... paired) {
    // Set.of rejects duplicate devices, so each paired device must differ.
    shadowOf(bt).setBondedDevices(Set.of(paired));
    Intent i = new Intent(app, DeviceList.class)
        .putExtra("SENSOR_CATEGORY_TYPE", "Heart").putExtra("SENSOR_PROFILE", profile);
    return Robolectric.buildActivity(DeviceList.class, i).setup().get();
  }

  private static String picked(Activity a) {
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    // The category sent in must come back beside the chosen address.
    assertEquals("Heart", shadowOf(a).getResultIntent().getStringExtra("SENSOR_CATEGORY_TYPE"));
    return shadowOf(a).getResultIntent().getStringExtra("device_address");
  }

  @Test
  public void listsPairedScansAndReturnsTappedDevice() {
    // With profile 0 and no provider installed, no filter applies.
    DeviceList a = start(0, device(1, "Heart A"), device(2, null));
    ListView found = a.findViewById(R.id.new_devices);
    // Each row shows the name, a newline and the address; the unnamed paired device gets no row.
    assertEquals(List.of("Heart A\n00:11:22:33:44:01"), Fixture.rows(a.findViewById(R.id.paired_devices)));
    assertFalse(a.isFinishing());
    a.findViewById(R.id.button_scan).performClick();
    // Tapping scan starts discovery on the adapter.
    assertTrue(bt.isDiscovering());
    Intent hit = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device(3, "Heart C"));
    app.sendBroadcast(hit);
    // The same found device is sent twice and must appear only once.
    app.sendBroadcast(hit);
    // Broadcasts are delivered only when the main looper runs.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("Heart C\n00:11:22:33:44:03"), Fixture.rows(found));
    Fixture.tap(found, 0);
    assertEquals("00:11:22:33:44:03", picked(a));
    assertTrue(a.isFinishing());
  }

  @Test
  public void namePrefixFiltersAndSingleMatchIsPickedWithProfile() {
    // The provider's prefix column, HR, limits the paired list to names that start with it.
    Fixture.sensor("com.hr", "Heart", "prefix", "HR");
    DeviceList a = start(1, device(1, "Polar"), device(2, "HR-2"));
    // With one match, setup picks it and finishes before any tap.
    assertTrue(a.isFinishing());
    assertEquals("00:11:22:33:44:02", picked(a));
  }

  @Test
  public void bleScanWaitsForLocation() {
    Fixture.sensor("com.hr", "Heart", "bluetoothmode", "BLE");
    DeviceList a = start(1, device(1, "HR-1"));
    // Without a prefix column, the single paired device is not picked on its own.
    assertFalse(a.isFinishing());
    View scan = a.findViewById(R.id.button_scan);
    // A null location mode counts as location being off.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_MODE, null);
    scan.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(a.getString(R.string.location_enabled_explanation), ShadowToast.getTextOfLatestToast());
    // The scan is refused with the explanation toast, and the button stays shown.
    assertEquals(View.VISIBLE, scan.getVisibility());
    Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    scan.performClick();
    // With location on, a tap hides the button as the scan starts.
    assertEquals(View.GONE, scan.getVisibility());
  }
}
