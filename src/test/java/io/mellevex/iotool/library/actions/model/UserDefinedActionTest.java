/*
 * Checks that UserDefinedAction.recordSample writes a single zero-sample row into a SQLite file
 * under external storage and announces it by broadcast. The test polls for rows instead of reading
 * once, because it waits for the database file and its table to appear.
 */
package io.mellevex.iotool.library.actions.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Environment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDefinedActionTest {
  private static List<Long> waitForRows(File db, int n) throws InterruptedException {
    // Up to 200 tries 25 ms apart, about 5 s in all; the sleep sits in the update, so skipped
    // tries wait too.
    for (int tries = 0; tries < 200; tries++, Thread.sleep(25)) {
      if (!db.exists()) continue;
      // Opening or querying fails while the table does not yet exist; that counts as not ready and
      // the loop tries again. Only rows of type S with one 0.0 value and no times are counted.
      try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
          Cursor c = d.rawQuery("SELECT timestamp FROM data WHERE type = 'S' AND count = 1 AND vals = '0.0' AND times IS NULL", null)) {
        List<Long> times = new ArrayList<>();
        while (c.moveToNext()) times.add(c.getLong(0));
        if (times.size() >= n) return times;
      } catch (SQLiteException notYet) {
      }
    }
    throw new AssertionError("no " + n + " rows in " + db);
  }

  @Test
  public void recordSampleStoresZeroUnderExternalStorage() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File dir = new File(Environment.getExternalStorageDirectory(), "iotool");
    // mkdirs must create the iotool folder, so the folder cannot already exist.
    assertTrue(dir.mkdirs());
    UserDefinedAction action = ModelParcelTest.userAction("t", new Bundle[0], new Action[0], new UserDefinedAction[0]);
    long before = System.currentTimeMillis();
    action.recordSample(app, "Light", "iotool");
    // The sample name Light becomes Light.sqlite in that folder, stamped with the time of the
    // call.
    long at = waitForRows(new File(dir, "Light.sqlite"), 1).get(0);
    assertTrue(at >= before && at <= System.currentTimeMillis());
    action.recordSample(app, "Light", "iotool");
    assertEquals(2, waitForRows(new File(dir, "Light.sqlite"), 2).size());
    // The broadcast action is the name Light appended to io.mellevex.iotool.Data.
    assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "io.mellevex.iotool.DataLight".equals(i.getAction())));
  }
}
