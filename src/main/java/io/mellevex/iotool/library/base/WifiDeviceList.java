package io.mellevex.iotool.library.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

/**
 * Lets the user choose a Wi-Fi network. It returns the network's BSSID under EXTRA_DEVICE_ADDRESS
 * together with the sensor category, or RESULT_CANCELED if nothing is picked.
 */
public class WifiDeviceList extends AppCompatActivity {
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	private String sensorCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.wifidevicelist);

		// set result of activity to cancelled by default
		setResult(Activity.RESULT_CANCELED);
        setupToolbar();

		// defaults
		sensorCategory = getIntent().getStringExtra("SENSOR_CATEGORY_TYPE");
		
		// The list registers its scan receiver in its own constructor and unregisters it when an
		// item is clicked or the activity is destroyed.
		WifiNetworkList networkList = new WifiNetworkList(this) {
			@Override
			public void onNetworkSelected(String networkName, String networkAddress) {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, networkAddress);
				intent.putExtra("SENSOR_CATEGORY_TYPE", sensorCategory);
	
				setResult(Activity.RESULT_OK, intent);
				finish();

			}
		};
		LinearLayout rootLayout = findViewById(R.id.root);
		// The toolbar was inserted at index 0, so the list is added below it.
		rootLayout.addView(networkList);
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
}
