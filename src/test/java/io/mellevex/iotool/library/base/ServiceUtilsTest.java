/*
 * Checks ServiceUtils against packages set up by Fixture: the service list becomes {sensor name,
 * package} rows, a name is looked up in those rows, and properties are read from a content
 * provider whose authority is built from the row's package and sensor name.
 */
package io.mellevex.iotool.library.base;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceUtilsTest {
  @Test
  public void listsSensorServicesFindsPackageAndQueriesProperties() {
    Context app = RuntimeEnvironment.getApplication();
    Fixture.pkg("com.b", "com.b.IoToolSensorServiceWeather", "com.b.SyncService");
    Fixture props = Fixture.sensor("com.a", "altitude", "prefix", "ALT");
    String[][] table = ServiceUtils.listSensorServices(app);
    // A service is listed only if its class name carries the IoToolSensorService prefix, which is
    // cut off, so com.b.SyncService gives no row.
    assertArrayEquals(new String[][] {{"altitude", "com.a"}, {"Weather", "com.b"}}, table);
    assertEquals("com.b", ServiceUtils.findPackageForSensor(app, "Weather", table));
    // An unknown name gives an empty string, not null.
    assertEquals("", ServiceUtils.findPackageForSensor(app, "Rain", table));
    // With a duplicate name the first matching row wins.
    assertEquals("com.b", ServiceUtils.findPackageForSensor(app, "Weather", new String[][] {{"Weather", "com.b"}, {"Weather", "com.c"}}));
    Cursor c = ServiceUtils.queryProperties(app, "altitude", table);
    assertTrue(c.moveToFirst());
    assertEquals("ALT", c.getString(c.getColumnIndex("prefix")));
    c.close();
    assertEquals("content://com.a.IoToolSensorServicealtitudeProvider/properties", props.asked.toString());
  }
}
