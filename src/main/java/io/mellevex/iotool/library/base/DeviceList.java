/*
 * Lets the user pick a Bluetooth device for a sensor category and returns its address as the
 * activity result. onCreate reads the category's properties from the sensor's content provider to
 * choose classic or LE mode and a required name prefix. In classic mode it fills the paired list,
 * and it may return at once when exactly one paired device matches and a positive sensor profile
 * was passed. The scan button starts classic discovery or an LE scan; found devices reach
 * newDevicesAdapter through DeviceReceiver or the LE callback. A tap on either list stops scanning
 * and returns the chosen address with the category; otherwise the result stays RESULT_CANCELED.
 */
package io.mellevex.iotool.library.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Set;

@TargetApi(18) // 18 is minimum required sdk for Bluetooth LE
public class DeviceList extends AppCompatActivity {
	/**
	 * Extra key under which the chosen address goes back in the result intent, alongside the
	 * category under SENSOR_CATEGORY_TYPE.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Rows are "name\naddress"; filled only in classic mode, from bonded devices that pass
	 * matchesNamePrefix.
	 */
	private ArrayAdapter<String> pairedAdapter;
	/**
	 * Shared by classic discovery and LE results; getPosition on the exact "name\naddress" row
	 * string keeps each device to one row.
	 */
	private ArrayAdapter<String> newDevicesAdapter;
	private DeviceReceiver receiver;
	private String sensorCategory;
	
	/**
	 * True only when the sensor's properties give bluetoothmode as "BLE"; it selects LE scanning
	 * and leaves the paired list unfilled.
	 */
	private boolean bleMode = false;
	private String namePrefix = "";
	private String[][] serviceTable;

	/**
	 * Stays null where the LE callback class cannot be loaded; the stop paths then fall back to
	 * cancelDiscovery and no LE scan is started.
	 */
	private BluetoothAdapter.LeScanCallback scanCallback = null;
    /**
     * From the SENSOR_PROFILE extra, default 0; only a positive value enables the
     * single-paired-device shortcut.
     */
    private int sensorProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicelist);

		// set result of activity to cancelled by default
		setResult(Activity.RESULT_CANCELED);
        setupToolbar();

		// defaults
		sensorCategory = getIntent().getStringExtra("SENSOR_CATEGORY_TYPE");
		// The table must exist before queryProperties, which looks up the category's package in
		// it.
		serviceTable = ServiceUtils.listSensorServices(this);
		
		// check parameters
		Cursor properties = ServiceUtils.queryProperties(this, sensorCategory, serviceTable);
		// A null or empty cursor leaves the defaults: classic mode and no prefix.
		if (properties != null && properties.moveToFirst()) {
			if (properties.getColumnIndex("bluetoothmode") > -1) {
				// The comparison is exact and case-sensitive: only "BLE" turns LE mode on, while
				// "ble", other text or a NULL value keep classic mode.
				bleMode = (properties.isNull(properties.getColumnIndex("bluetoothmode")) ? false : properties.getString(properties.getColumnIndex("bluetoothmode")).compareTo("BLE")==0);
			}
			
			if (properties.getColumnIndex("prefix") > -1) {
				// A NULL prefix becomes the empty string, which matchesNamePrefix treats as no
				// restriction.
				namePrefix = (properties.isNull(properties.getColumnIndex("prefix")) ? "" : properties.getString(properties.getColumnIndex("prefix")));
			}
		}
		if (properties != null)
			properties.close();

		try {
			scanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                	// onLeScan may run off the main thread, and ArrayAdapter changes belong on the
                	// UI thread, so the add is posted there.
                	DeviceList.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	String name = (device.getName() != null ? device.getName() : "Unknown");
                        	// An unnamed device is listed as "Unknown", so with a non-empty prefix
                        	// it is kept only if "Unknown" starts with that prefix. Repeated
                        	// advertisements of one device map to the same row string and add one
                        	// row.
                        	if (newDevicesAdapter.getPosition(name + '\n' + device.getAddress())==-1 && matchesNamePrefix(name)) newDevicesAdapter.add(name + '\n' + device.getAddress());
                        }
                	});
                }
			};
		} catch (NoClassDefFoundError e) {
			// BLE scan is not available on OSes < 4.3
			Log.e(getClass().getName(), "Could not instantiate mLeScanCallback. Android version is probably <4.3");
			scanCallback = null;
		}
		
		Button scanButton = findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new ScanClickListener(this));

        sensorProfile = getIntent().getIntExtra("SENSOR_PROFILE", 0);


		// The ArrayAdapter constructor used here needs a TextView row layout, which
		// DeviceItemClickListener relies on when it casts the tapped view.
		pairedAdapter = new ArrayAdapter<String>(this, R.layout.devicename);
		newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.devicename);
		DeviceItemClickListener itemClickListener = new DeviceItemClickListener(this);
		
		// In LE mode the paired list gets no adapter and stays empty.
		if (!bleMode) {
            ListView pairedDevicesList = findViewById(R.id.paired_devices);
            pairedDevicesList.setAdapter(pairedAdapter);
            pairedDevicesList.setOnItemClickListener(itemClickListener);
        }

		ListView newDevicesList = findViewById(R.id.new_devices);
		newDevicesList.setAdapter(newDevicesAdapter);
		newDevicesList.setOnItemClickListener(itemClickListener);

		// set up the broadcast receiver for classic discovery
    	receiver = new DeviceReceiver(this);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// One receiver is registered for two actions; the single unregisterReceiver in onDestroy
		// removes both registrations.
		registerReceiver(receiver, filter);
		
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(receiver, filter);

		if (bleMode) {
			// Use the BluetoothManager adapter only where BLE is supported on the device
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// Without the LE feature the default adapter is still taken, but startDiscovery
				// then starts nothing in LE mode because it checks the same feature.
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			} else {
				final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				bluetoothAdapter = bluetoothManager.getAdapter();
			}
		} else {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		
		if (!bleMode) {
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
	
			// The paired title appears whenever any device is bonded, even if the prefix filter
			// then adds no row.
			if (pairedDevices.size() > 0) {
				findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
				for (BluetoothDevice device : pairedDevices) {
					if (matchesNamePrefix(device.getName()))	pairedAdapter.add(device.getName() + "\n" + device.getAddress());
				}

                // Automatically choose device if there is a single paired device and a sensor profile is set
				if (pairedAdapter.getCount() == 1 && sensorProfile > 0){
                    String info = pairedAdapter.getItem(0);
                    // An address such as "00:11:22:33:44:55" is 17 characters, so for the row
                    // "Sensor\n00:11:22:33:44:55" the last 17 characters are exactly the address.
                    String address = info.substring(info.length() - 17);
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
                    intent.putExtra("SENSOR_CATEGORY_TYPE", sensorCategory);
                    setResult(Activity.RESULT_OK, intent);
                    // Registration above already happened, and onDestroy still runs after
                    // finishing here, so the receiver is unregistered either way.
                    finish();
                }
			} 
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// make sure any running scan is stopped
		if (bluetoothAdapter != null) {
			// Mirrors the scan start: LE mode with a callback stops the LE scan, any other case
			// cancels classic discovery.
			if (bleMode && scanCallback != null) {
				bluetoothAdapter.stopLeScan(scanCallback);
			} else {
				bluetoothAdapter.cancelDiscovery();
			}
		}

        unregisterReceiver(receiver);
	}


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ServiceUtils.setupTranslucentWindow(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){return true;}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes with the RESULT_CANCELED set in onCreate.
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    /**
     * Configures the activity's toolbar
     */
    private void setupToolbar() {
        // Get the layout containing the toolbar
        LinearLayout root = findViewById(R.id.root);

        // Inflate the toolbar layout
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.preferencestoolbar, root, false);

        // Add the toolbar to the layout
        root.addView(toolbar, 0);

        // Set up the action bar
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(getResources().getString(R.string.devicelist_choose) + " " + getResources().getString(R.string.devicelist_fromlist));
    }

	// check if the name of a device (or service) contains the mandatory prefix
	private boolean matchesNamePrefix(String name) {
		// A null name is always rejected, even with an empty prefix; an empty prefix accepts every
		// other name. The match is case-sensitive, so prefix "Abc" rejects "abcSensor".
		if (name != null && (namePrefix.compareTo("")==0 || name.startsWith(namePrefix))) {
			return true;
		}
		return false;
	}
	
	private void startDiscovery() {
		// The progress indicator and scanning title are cleared by ACTION_DISCOVERY_FINISHED in
		// DeviceReceiver, which only classic discovery sends.
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);
		
		if (!bleMode) findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		if (bluetoothAdapter.isDiscovering()) {
			if (bleMode && scanCallback != null) {
				bluetoothAdapter.stopLeScan(scanCallback);
			} else {
				bluetoothAdapter.cancelDiscovery();
			}
		}
		
		if (bleMode) {
			// An LE scan needs both the LE feature and a callback; if either is absent nothing is
			// started.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && scanCallback != null) {
				bluetoothAdapter.startLeScan(scanCallback);
			}
		} else {
			bluetoothAdapter.startDiscovery();
		}
	}


	/**
	 * Handles classic discovery broadcasts while holding the activity only weakly; once the
	 * activity is collected, broadcasts are ignored.
	 */
	private static class DeviceReceiver extends android.content.BroadcastReceiver {
		private WeakReference<DeviceList> listRef;

		public DeviceReceiver(DeviceList devicelist) {
			listRef = new WeakReference<DeviceList>(devicelist);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			DeviceList devicelist = listRef.get();
			if (devicelist != null) {
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);			
					// Don't add paired devices or devices that are already in the list
					if (device.getBondState() != BluetoothDevice.BOND_BONDED && devicelist.newDevicesAdapter.getPosition(device.getName() + '\n' + device.getAddress()) == -1) {
						if (devicelist.matchesNamePrefix(device.getName()))	devicelist.newDevicesAdapter.add(device.getName() + '\n' + device.getAddress());
					}
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					devicelist.setProgressBarIndeterminateVisibility(false);            
					devicelist.setTitle(R.string.select_device);
				}
			}
		}
	}

	private static class DeviceItemClickListener implements AdapterView.OnItemClickListener {
		private WeakReference<DeviceList> listRef;
		
		public DeviceItemClickListener(DeviceList devicelist) {
			listRef = new WeakReference<DeviceList>(devicelist);
		}
		
		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int which, long id) {
			DeviceList devicelist = listRef.get();
			if (devicelist != null) {
				// Scanning is stopped before the activity finishes so discovery does not keep
				// running after a choice.
				if (devicelist.bleMode && devicelist.scanCallback != null) {
					devicelist.bluetoothAdapter.stopLeScan(devicelist.scanCallback);
				} else {
					devicelist.bluetoothAdapter.cancelDiscovery();
				}
	
				String info = ((TextView) v).getText().toString();
				String address = info.substring(info.length() - 17);
	
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
				intent.putExtra("SENSOR_CATEGORY_TYPE", devicelist.sensorCategory);
	
				// Replaces the RESULT_CANCELED set in onCreate before the activity closes.
				devicelist.setResult(Activity.RESULT_OK, intent);
				devicelist.finish();
			}
		}
	}

	private static class ScanClickListener implements View.OnClickListener {
		private WeakReference<DeviceList> listRef;
		
		public ScanClickListener(DeviceList devicelist) {
			listRef = new WeakReference<DeviceList>(devicelist);
		}
		
		@Override
		public void onClick(View v) {
			DeviceList devicelist = listRef.get();
			if (devicelist != null) {
				boolean canStartDiscovery = false;
				// From Marshmallow on, a BLE scan is only started when location is turned on
				// Before Marshmallow, location is not checked
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && devicelist.bleMode) {
					int locationMode;
					try {
						locationMode = Settings.Secure.getInt(devicelist.getContentResolver(), Settings.Secure.LOCATION_MODE);
					} catch (Settings.SettingNotFoundException e) {
						// a missing setting counts as location off
						locationMode = 0;
					}
					// Any mode other than off, such as battery saving or high accuracy, allows the
					// scan.
					if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
						// error : location is off
					} else {
						// location is on
						canStartDiscovery = true;
					}
				} else {
					// location is not required
					canStartDiscovery = true;
				}
				if (canStartDiscovery) {
					devicelist.startDiscovery();
					// The button is hidden only after a scan starts, so each screen starts at most
					// one scan; with location off it stays for another try.
					v.setVisibility(View.GONE);	
				} else {
					Toast.makeText(devicelist, devicelist.getString(R.string.location_enabled_explanation), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
