/*
 * Installs fake sensor plug-in packages in Robolectric's package manager and serves their
 * properties through this content provider, which answers any query with one row of the column and
 * value the test set. sensor links the two: it registers the service and builds the provider under
 * an authority made from the same name. rows and tap read and click ListView rows in the way the
 * device picker tests need.
 */
package io.mellevex.iotool.library.base;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A sensor plug-in's properties provider, plus list helpers. */
public class Fixture extends ContentProvider {
  /**
   * Set by sensor before any query; query uses them for its only row.
   */
  String[] cols;
  Object[] row;
  /**
   * The last Uri queried.
   */
  Uri asked;

  static void pkg(String pkg, String... services) {
    PackageInfo p = new PackageInfo();
    p.packageName = pkg;
    p.services = new ServiceInfo[services.length];
    for (int i = 0; i < services.length; i++) {
      p.services[i] = new ServiceInfo();
      p.services[i].name = services[i];
      p.services[i].packageName = pkg;
    }
    // Services are given full names and belong to pkg.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
  }

  static Fixture sensor(String pkg, String category, String column, String value) {
    pkg(pkg, pkg + ".IoToolSensorService" + category);
    // The authority is the service name with Provider appended.
    Fixture f = Robolectric.buildContentProvider(Fixture.class)
        .create(pkg + ".IoToolSensorService" + category + "Provider").get();
    f.cols = new String[] {column};
    f.row = new Object[] {value};
    return f;
  }

  static List<String> rows(ListView l) {
    List<String> out = new ArrayList<>();
    // An unset adapter gives an empty list instead of failing; items are expected to be strings.
    for (int i = 0; l.getAdapter() != null && i < l.getCount(); i++) out.add((String) l.getItemAtPosition(i));
    return out;
  }

  static void tap(ListView l, int pos) {
    // Builds the row's view from the adapter and clicks it, using the position as the id too.
    l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
  }

  @Override public boolean onCreate() { return true; }
  @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
    asked = u;
    MatrixCursor c = new MatrixCursor(cols);
    // Any Uri, projection or selection gets the same single row.
    c.addRow(row);
    return c;
  }
  @Override public String getType(Uri u) { return null; }
  @Override public Uri insert(Uri u, ContentValues v) { return null; }
  @Override public int delete(Uri u, String s, String[] a) { return 0; }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
