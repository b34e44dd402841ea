/*
 * Checks how ActionReceiver.onReceive turns an intent into the two bundles it passes to
 * handleAction. Parameter names come from a parcelled Parameter list, values come from a data
 * bundle keyed by index, and extras come from either the intent or a nested calling bundle. The
 * test subclass records both bundles and prefixes each name, so the tests can see that names pass
 * through resolveParameterNames.
 */
package io.mellevex.iotool.library.actions;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import io.mellevex.iotool.library.actions.model.Parameter;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionReceiverTest {
  /**
   * Prefix of the intent extras; DataParams, Data and Extras are appended to it.
   */
  private static final String X = "io.mellevex.iotool.extras.IoToolActionReceiver";

  private static class Receiver extends ActionReceiver {
    Bundle values, extras;
    @Override protected void handleAction(Context c, Bundle v, Bundle e) { values = v; extras = e; }
    @Override protected String[] resolveParameterNames(String... n) {
      String[] out = new String[n.length];
      for (int i = 0; i < n.length; i++) out[i] = "app_" + n[i];
      return out;
    }
  }

  private static Intent params(String... names) {
    ArrayList<Parameter> list = new ArrayList<>();
    for (String n : names) {
      Parcel p = Parcel.obtain();
      p.writeString(n);
      // Each Parameter is read as a name followed by a null string, and the parcel is rewound
      // before CREATOR reads it.
      p.writeString(null);
      p.setDataPosition(0);
      list.add(Parameter.CREATOR.createFromParcel(p));
    }
    return new Intent().putParcelableArrayListExtra(X + "DataParams", list);
  }

  private static Receiver receive(Intent i) {
    Receiver r = new Receiver();
    r.onReceive(RuntimeEnvironment.getApplication(), i);
    return r;
  }

  private static Bundle bundle(String key, String value) {
    Bundle b = new Bundle();
    b.putString(key, value);
    return b;
  }

  @Test
  public void mapsValuesByIndexToResolvedNames() {
    // Values are keyed by index: valuekey2 is the third name, label.
    Bundle data = bundle("iotool:valuekey2", "lamp");
    data.putBoolean("iotool:valuekey0", true);
    data.putInt("iotool:valuekey1", 42);
    data.putDouble("iotool:valuekey3", 1.5);
    Receiver r = receive(params("on", "level", "label", "speed")
        .putExtra(X + "Data", data).putExtra(X + "Extras", bundle("from", "host")));
    assertTrue(r.values.getBoolean("app_on"));
    assertEquals(42, r.values.getInt("app_level"));
    assertEquals("lamp", r.values.getString("app_label"));
    // Only three values arrive; the double under valuekey3 is expected not to reach app_speed.
    assertEquals(3, r.values.size());
    assertEquals("host", r.extras.getString("from"));
  }

  @Test
  public void callingBundleReplacesExtrasAndParamsNeedData() {
    Bundle inner = new Bundle();
    inner.putBundle(X + "Extras", bundle("from", "inner"));
    // When iotool:calling_bundle is present, extras come from its inner Extras and the outer ones
    // are ignored; it holds no Data, so values is empty.
    Receiver r = receive(params("on").putExtra(X + "Extras", bundle("from", "outer")).putExtra("iotool:calling_bundle", inner));
    assertTrue(r.values.isEmpty());
    assertEquals("inner", r.extras.getString("from"));
    // Without the calling bundle, parameters with no Data extra make onReceive throw
    // IllegalStateException.
    assertThrows(IllegalStateException.class, () -> receive(params("on")));
  }
}
