/*
 * Runs the content provider under Robolectric and checks it through a ContentResolver: the
 * action_types URI yields one row whose JSON column lists 11 actions, any other path gets null,
 * and every write throws SQLException.
 */
package io.mellevex.iotool.actionprovider.lifx.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LIFXActionsProviderTest {

  private static final String AUTHORITY = "io.mellevex.iotool.actionprovider.lifx.ActionProvider";
  private static final Uri ACTIONS = Uri.parse("content://" + AUTHORITY + "/action_types");

  @Test
  public void servesTheCatalogueAndRefusesWrites() throws Exception {
    // Registers the provider under AUTHORITY, so resolver calls with that authority reach it.
    Robolectric.setupContentProvider(LIFXActionsProvider.class, AUTHORITY);
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    Cursor cursor = resolver.query(ACTIONS, null, null, null, null);
    assertEquals(1, cursor.getCount());
    assertTrue(cursor.moveToFirst());
    // The whole catalogue sits in one string column as a JSON array, which is parsed here to count
    // its entries.
    JSONArray actions = new JSONArray(cursor.getString(cursor.getColumnIndex("action_raw_json")));
    assertEquals(11, actions.length());
    // Only the action_types path has a MIME type; other paths get null below.
    assertEquals("vnd.android.cursor.item/vnd.iotool.action_types", resolver.getType(ACTIONS));

    Uri other = Uri.parse("content://" + AUTHORITY + "/other");
    assertNull(resolver.query(other, null, null, null, null));
    assertNull(resolver.getType(other));
    // Insert, update and delete all throw instead of returning a count or null.
    assertThrows(SQLException.class, () -> resolver.insert(ACTIONS, new ContentValues()));
    assertThrows(SQLException.class, () -> resolver.update(ACTIONS, new ContentValues(), null, null));
    assertThrows(SQLException.class, () -> resolver.delete(ACTIONS, null, null));
  }
}
