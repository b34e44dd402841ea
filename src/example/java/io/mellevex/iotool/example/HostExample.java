/*
 * Acts as the plug-in's host inside Robolectric. run reads the action catalogue from the content
 * provider, prints each entry, parses the -Dvalues pairs and hands them to send. send points the
 * Wi-Fi DHCP info at loopback and picks the catalogue entry whose type ends with the receiver
 * name. It then converts each declared parameter's value to the Bundle type the catalogue names
 * and calls the receiver's onReceive directly. Background work is routed to a single thread, so
 * send can wait for it before returning.
 */
package io.mellevex.iotool.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import io.mellevex.iotool.library.actions.model.Parameter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The host's part and no more, with Robolectric as the host: reads the action catalogue from the
 * plug-in's provider and prints it, then sends the broadcast for the action named by -Daction (a
 * receiver's simple name) with the values of -Dvalues (name=value pairs split by ';', typed by the
 * catalogue), and waits for the action's work to end. The Wi-Fi DHCP info is set to 127.0.0.1/32, so
 * the LAN actions reach only this machine. Run, with a stand-in from stubs/ started first:
 *   mvn -q test -Dsurefire.failIfNoSpecifiedTests=false -Dtest=HostExample -Daction=IoToolActionProviderLIFXToggle \
 *     "-Dvalues=urldata=http://127.0.0.1:8080/v1/lights/;token=secret;selector=all"
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

  @Test
  public void run() throws Exception {
    JSONArray catalogue = catalogue();
    for (int i = 0; i < catalogue.length(); i++) {
      JSONObject action = catalogue.getJSONObject(i);
      System.out.println(action.getString("name") + " -> " + action.getString("type") + " " + action.getJSONArray("parameters"));
    }
    Map<String, String> values = new LinkedHashMap<>();
    // An unset property gives one empty piece, which has no '=' and is dropped. A repeated name
    // keeps its last value, and LinkedHashMap keeps the given order.
    for (String pair : System.getProperty("values", "").split(";")) {
      // Splits at the first '=' only, so token=a=b gives the name token and the value a=b.
      if (pair.contains("=")) values.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
    }
    System.out.println("sending " + System.getProperty("action") + " " + values);
    send(System.getProperty("action"), values);
    System.out.println("done");
  }

  /** The catalogue as the host reads it: the one row of the provider's action_types. */
  public static JSONArray catalogue() throws Exception {
    Uri uri = Uri.parse("content://io.mellevex.iotool.actionprovider.lifx.ActionProvider/action_types");
    try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
      // A fresh cursor sits before the first row, so this move is needed before reading; only that
      // first row is ever read.
      cursor.moveToFirst();
      return new JSONArray(cursor.getString(cursor.getColumnIndex("action_raw_json")));
    }
  }

  /**
   * Packs the values as the host does and delivers the broadcast as the system delivers an explicit
   * one to a receiver of the manifest: a new instance, onReceive on the main thread. Returns when the
   * action's background work has ended.
   */
  public static void send(String receiver, Map<String, String> values) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    DhcpInfo loopback = new DhcpInfo();
    // Stored little-endian, as DhcpInfo holds it. With the all-ones mask, (ip & mask) | ~mask is
    // the IP itself, so the broadcast address LightRegistry derives is 127.0.0.1.
    loopback.ipAddress = 0x0100007F;
    loopback.netmask = 0xFFFFFFFF;
    shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setDhcpInfo(loopback);

    // Matching on the suffix after a dot keeps LIFXToggle from matching a type ending in
    // xLIFXToggle. If several entries match, the last one wins; with no match, action stays null
    // and the next line throws NullPointerException.
    JSONObject action = null;
    JSONArray catalogue = catalogue();
    for (int i = 0; i < catalogue.length(); i++) {
      if (catalogue.getJSONObject(i).getString("type").endsWith("." + receiver)) action = catalogue.getJSONObject(i);
    }
    ComponentName component = new ComponentName(app, action.getString("type"));
    // Throws NameNotFoundException when the receiver is not declared in the manifest, so an
    // unknown action fails here before anything is sent.
    app.getPackageManager().getReceiverInfo(component, 0);

    ArrayList<Parameter> params = new ArrayList<>();
    Bundle data = new Bundle();
    JSONArray declared = action.getJSONArray("parameters");
    for (int i = 0; i < declared.length(); i++) {
      JSONObject p = declared.getJSONObject(i);
      String name = p.getString("name");
      // Each Parameter is built through its CREATOR, from a parcel holding the name and then the
      // declared default (null when absent).
      Parcel parcel = Parcel.obtain();
      parcel.writeString(name);
      parcel.writeString(p.optString("value", null));
      // Rewinds, so the CREATOR reads from the first written string.
      parcel.setDataPosition(0);
      params.add(Parameter.CREATOR.createFromParcel(parcel));
      parcel.recycle();
      // A -Dvalues entry overrides the declared default.
      String value = values.containsKey(name) ? values.get(name) : p.optString("value", null);
      // Keys are numbered by position in the declared list, so index i always names the i-th
      // parameter, even when earlier ones are skipped.
      String key = "iotool:valuekey" + i;
      // With neither a given value nor a default, the parameter still goes into params but gets no
      // Bundle entry.
      if (value == null) continue;
      // parseBoolean gives true only for "true", in any case; anything else, such as "yes",
      // becomes false.
      if (p.getString("type").equals("Boolean")) data.putBoolean(key, Boolean.parseBoolean(value));
      else if (p.getString("type").equals("Integer")) {
        // Checked first for a clearer message. A digit string beyond int range, such as
        // 3000000000, still passes, and parseInt then throws NumberFormatException.
        if (!value.matches("-?\\d+")) throw new IllegalArgumentException(name + " takes a whole number, not " + value);
        data.putInt(key, Integer.parseInt(value));
      }
      else data.putString(key, value);
    }
    Intent intent = new Intent().setComponent(component);
    intent.putParcelableArrayListExtra("io.mellevex.iotool.extras.IoToolActionReceiverDataParams", params);
    intent.putExtra("io.mellevex.iotool.extras.IoToolActionReceiverData", data);
    // The three extras carry the parameter list, the typed values and an empty extras Bundle.
    intent.putExtra("io.mellevex.iotool.extras.IoToolActionReceiverExtras", new Bundle());

    ExecutorService work = Executors.newSingleThreadExecutor();
    // Must come before onReceive, so that AsyncTasks it starts run on this one thread, which send
    // can then wait on.
    ShadowPausedAsyncTask.overrideExecutor(work);
    ((BroadcastReceiver) Class.forName(component.getClassName()).getDeclaredConstructor().newInstance()).onReceive(app, intent);
    // Runs whatever onReceive posted to the main looper, including AsyncTask callbacks queued so
    // far.
    shadowOf(Looper.getMainLooper()).idle();
    work.shutdown();
    // shutdown lets queued tasks finish but takes no new ones. send returns when they end or after
    // 30 seconds, whichever comes first.
    work.awaitTermination(30, TimeUnit.SECONDS);
  }
}
