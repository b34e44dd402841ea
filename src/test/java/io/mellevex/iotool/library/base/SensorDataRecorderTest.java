/*
 * Feeds timestamped values to SensorDataRecorder, then reads back the rows it writes to
 * Temp.sqlite in the app's files folder and the DataTemp broadcasts it sends. Each test uses its
 * own type letter and settings. Together they show how values are grouped into rows by second, how
 * single samples and periodic runs are stored, and when broadcasts go out.
 */
package io.mellevex.iotool.library.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorDataRecorderTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final File dir = app.getFilesDir();

  private SensorDataRecorder recorder(String type, int interval, boolean flush) {
    SensorDataRecorder r = new SensorDataRecorder();
    // Only the type, interval and flush flag vary between tests; the other settings stay fixed.
    r.configure("Temp", dir, true, type, interval, true, flush, app);
    return r;
  }

  private List<String> rows() {
    List<String> out = new ArrayList<>();
    // Each row becomes type, timestamp, count, vals and times joined by spaces, in insert order;
    // an empty times column prints as null.
    try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dir + "/Temp.sqlite", null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT type, timestamp, count, vals, times FROM data ORDER BY id", null)) {
      while (c.moveToNext()) out.add(c.getString(0) + " " + c.getLong(1) + " " + c.getInt(2) + " " + c.getString(3) + " " + c.getString(4));
    }
    return out;
  }

  private List<Intent> broadcasts() {
    return shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> "io.mellevex.iotool.DataTemp".equals(i.getAction())).collect(Collectors.toList());
  }

  @Test
  public void batchesPerSecondAndBroadcastsValues() {
    SensorDataRecorder r = recorder("T", 0, false);
    // Recorded before start, so it is expected in no row and no broadcast.
    r.recordValue(500, 9);
    r.start();
    r.recordValue(1000, 1.5);
    r.recordValue(1100, 2.5);
    r.recordValue(2000, 3);
    r.stop();
    // 1000 and 1100 fall in the same second and share one row with count 2, their values and times
    // joined by semicolons; 2000 opens the next row.
    assertEquals(List.of("T 1000 2 1.5;2.5 1000;1100", "T 2000 1 3.0 2000"), rows());
    // Without flush, one broadcast carries all three values and their times, in order.
    assertEquals(1, broadcasts().size());
    Intent b = broadcasts().get(0);
    assertArrayEquals(new double[] {1.5, 2.5, 3}, b.getDoubleArrayExtra("io.mellevex.iotool.ValueExtra"), 0);
    assertArrayEquals(new long[] {1000, 1100, 2000}, b.getLongArrayExtra("io.mellevex.iotool.TimeStampExtra"));
  }

  @Test
  public void singleSamplesGetOwnRowsAndFlushAtOnce() {
    SensorDataRecorder r = recorder("S", 0, true);
    r.start();
    r.recordValue(5, 1);
    r.recordValue(6, 2);
    r.close();
    // Type S with flush gives each value its own row with no times, and one broadcast each.
    assertEquals(List.of("S 5 1 1.0 null", "S 6 1 2.0 null"), rows());
    assertEquals(2, broadcasts().size());
  }

  @Test
  public void periodicRowsKeepIntervalUnlessIrregular() {
    SensorDataRecorder r = recorder("P", 10, false);
    r.start();
    // With interval 10, the times 0, 10, 20 and 2000, 2010 are evenly spaced; 1000, 1010, 1025 is
    // not, since 1025 comes 15 after 1010.
    for (long t : new long[] {0, 10, 20, 1000, 1010, 1025, 2000, 2010}) r.recordValue(t, 1);
    r.close();
    // Evenly spaced rows keep type P and store 10 as times; the uneven second is stored as type T
    // with its own times.
    assertEquals(List.of("P 0 3 1.0;1.0;1.0 10", "T 1000 3 1.0;1.0;1.0 1000;1010;1025", "P 2000 2 1.0;1.0 10"), rows());
  }
}
