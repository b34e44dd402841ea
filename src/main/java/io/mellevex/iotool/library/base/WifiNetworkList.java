/*
 * A ListView that scans for Wi-Fi networks and hands the one the user taps to onNetworkSelected,
 * which its creator implements. The constructor turns Wi-Fi on if needed, registers
 * WifiScanReceiver and starts a scan; each results broadcast adds unseen networks as "SSID\nBSSID"
 * rows. The receiver is unregistered once, on the first item click or when the view leaves its
 * window, and scanReceiver is set to null to mark that.
 */
package io.mellevex.iotool.library.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class WifiNetworkList extends ListView {

	/**
	 * Called from the click handler with the text before the first newline as the name and the
	 * last 17 characters as the address.
	 */
	public abstract void onNetworkSelected(String networkName, String networkAddress);

	
	private Context context;
	private WifiManager wifiManager;
	private ArrayAdapter<String> networkAdapter;
	/**
	 * Non-null only while registered, so neither the click handler nor onDetachedFromWindow
	 * unregisters it twice.
	 */
	private WifiScanReceiver scanReceiver;

	
	
	public WifiNetworkList(Context c) {
		super(c, null);
		this.context = c;
		
		this.wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
		
		// make sure wifi is enabled
		if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED && wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
			wifiManager.setWifiEnabled(true);
		}
		
		networkAdapter = new ArrayAdapter<>(this.context, R.layout.devicename);
		setAdapter(this.networkAdapter);
        setOnItemClickListener(new WifiItemClickListener(this));

        scanReceiver = new WifiScanReceiver(this);
        // Registered on the given context; unregistered by an item click, or when the list leaves
        // its window (the activity is destroyed) without one.
        this.context.registerReceiver(this.scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // Results come back asynchronously, through WifiScanReceiver.
        wifiManager.startScan();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scanReceiver != null) {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// hence the null check and reset.
			context.unregisterReceiver(scanReceiver);
			scanReceiver = null;
		}
	}

    private static class WifiScanReceiver extends BroadcastReceiver {
        private WeakReference<WifiNetworkList> listRef;

        public WifiScanReceiver(WifiNetworkList networkList) {
            listRef = new WeakReference<>(networkList);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            WifiNetworkList networkList = listRef.get();
            // Results are read only while Wi-Fi is fully enabled; broadcasts arriving in any other
            // state are skipped.
            if (networkList != null && WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction()) && networkList.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                List<ScanResult> scanResults = networkList.wifiManager.getScanResults();
                if (scanResults != null) {
                    for (ScanResult result : scanResults) {
                        // BSSIDs are upper-cased before the duplicate check, so the same network
                        // seen in later scans maps to the same row and is added once.
                        if (networkList.networkAdapter.getPosition(result.SSID + "\n" + result.BSSID.toUpperCase()) == -1) {
                            networkList.networkAdapter.add(result.SSID + "\n" + result.BSSID.toUpperCase());
                            networkList.networkAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private static class WifiItemClickListener implements AdapterView.OnItemClickListener {
        private WeakReference<WifiNetworkList> listRef;

        public WifiItemClickListener(WifiNetworkList networkList) {
            listRef = new WeakReference<>(networkList);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            WifiNetworkList networkList = listRef.get();
            if (networkList != null) {

                // The receiver is unregistered first so no more results are added after a choice
                // is made.
                // A second quick tap finds it already unregistered.
                if (networkList.scanReceiver != null) {
                    networkList.context.unregisterReceiver(networkList.scanReceiver);
                    networkList.scanReceiver = null;
                }

                String info = ((TextView)view).getText().toString();
                // A BSSID such as "AA:BB:CC:DD:EE:FF" is 17 characters, so it is cut from the end
                // of the "SSID\nBSSID" row.
                String address = info.substring(info.length() - 17);

                networkList.onNetworkSelected(info.substring(0,info.indexOf("\n")), address);
            }
        }
    }

}
