/*
 * Runs IoToolPermissionEnableActivity under Robolectric with either one permission or an array of
 * them. It then plays the system's reply into onRequestPermissionsResult and reads back the result
 * code, the granted-permission array and whether the activity finishes. Permissions granted
 * beforehand are never asked for again and go straight into the result.
 */
package io.mellevex.iotool.library.actions;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IoToolPermissionEnableActivityTest {
  private static final String ONE = "io.mellevex.iotool.extras.EXTRA_PERMISSION";
  private static final String MANY = "io.mellevex.iotool.extras.EXTRA_PERMISSION_ARRAY";
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * setup takes the activity through creation to resume, where it either requests permissions or
   * finishes at once.
   */
  private Activity start(Intent extras) {
    Intent i = new Intent(app, IoToolPermissionEnableActivity.class).putExtras(extras);
    return Robolectric.buildActivity(IoToolPermissionEnableActivity.class, i).setup().get();
  }

  private static String[] returned(Activity a) {
    return shadowOf(a).getResultIntent().getStringArrayExtra("io.mellevex.iotool.extras.EXTRA_GRANTED_PERMISSIONS");
  }

  private static String[] asked(Activity a) {
    return shadowOf(a).getLastRequestedPermission().requestedPermissions;
  }

  @Test
  public void asksForMissingAndReturnsGranted() {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    Activity a = start(new Intent().putExtra(MANY, new String[] {CAMERA, ACCESS_FINE_LOCATION, RECORD_AUDIO}));
    // Location is already granted, so only camera and audio are asked for, in the given order.
    assertArrayEquals(new String[] {CAMERA, RECORD_AUDIO}, asked(a));
    a.onRequestPermissionsResult(0xFE, asked(a), new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    // The result lists permissions granted before the request first, then those granted in the
    // reply; the denied audio permission is left out.
    assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, CAMERA}, returned(a));
    assertTrue(a.isFinishing());
  }

  @Test
  public void singlePermissionWinsEmptyResultsCancelAndGrantedOnesReturnAtOnce() {
    Activity a = start(new Intent().putExtra(ONE, CAMERA).putExtra(MANY, new String[] {RECORD_AUDIO}));
    // When both extras are given, the single permission wins and the array is ignored.
    assertArrayEquals(new String[] {CAMERA}, asked(a));
    // An empty reply, as when the request is dismissed, cancels with no result intent.
    a.onRequestPermissionsResult(0xFE, new String[0], new int[0]);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    assertNull(shadowOf(a).getResultIntent());
    assertTrue(a.isFinishing());
    shadowOf(app).grantPermissions(RECORD_AUDIO);
    Activity b = start(new Intent().putExtra(ONE, RECORD_AUDIO));
    Activity c = start(new Intent().putExtra(MANY, new String[] {RECORD_AUDIO}));
    for (Activity granted : new Activity[] {b, c}) {
      // With everything already granted, no request is made and the granted list returns at once,
      // for either extra.
      assertNull(shadowOf(granted).getLastRequestedPermission());
      assertEquals(Activity.RESULT_OK, shadowOf(granted).getResultCode());
      assertArrayEquals(new String[] {RECORD_AUDIO}, returned(granted));
      assertTrue(granted.isFinishing());
    }
  }
}
