package io.mellevex.iotool.library.actions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper activity that requests the permissions passed in its intent and returns
 * the permissions that were granted as its result.
 */
public class IoToolPermissionEnableActivity extends Activity {

    /**
     * Set once a request is issued, so that onResume does not ask again when it runs a second time
     * after the system permission dialog closes.
     */
    private boolean requestSent = false;

    /** The asked-for permissions that are already granted; they are returned with the rest. */
    private final List<String> granted = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled is the default result, so leaving before any grant callback reports
        // RESULT_CANCELED to the caller.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!requestSent) {
            Intent intent = getIntent();
            // A single permission extra takes precedence, and when it is present the array extra
            // is ignored.
            if (intent.hasExtra("io.mellevex.iotool.extras.EXTRA_PERMISSION")) {
                String permission = intent.getStringExtra("io.mellevex.iotool.extras.EXTRA_PERMISSION");
                // If this permission is already granted, no request is made and it is returned
                // at once.
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    requestSent = true;
                    ActivityCompat.requestPermissions(this, new String[]{permission}, 0xFE);
                } else {
                    granted.add(permission);
                }
            } else if (intent.hasExtra("io.mellevex.iotool.extras.EXTRA_PERMISSION_ARRAY")) {
                String[] permissions = intent.getStringArrayExtra("io.mellevex.iotool.extras.EXTRA_PERMISSION_ARRAY");
                // Only permissions not yet granted are collected for the request.
                List<String> permissionList = new ArrayList<>(permissions.length);
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        permissionList.add(permission);
                    } else {
                        granted.add(permission);
                    }
                }
                // As with a single permission, nothing is requested when all are granted: an
                // empty request throws, and they are returned at once.
                if (!permissionList.isEmpty()) {
                    requestSent = true;
                    ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 0xFE);
                }
            } // if contains permissions
            if (!requestSent && !granted.isEmpty()) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("io.mellevex.iotool.extras.EXTRA_GRANTED_PERMISSIONS", granted.toArray(new String[granted.size()]));
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in onResume, and any other code is ignored.
            case 0xFE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    // Permissions and grantResults are matched by index, so three requested with
                    // the second denied returns the other two names, after those already granted.
                    List<String> permitted = new ArrayList<>(granted);
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            permitted.add(permissions[i]);
                        }
                    }

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("io.mellevex.iotool.extras.EXTRA_GRANTED_PERMISSIONS", permitted.toArray(new String[permitted.size()]));
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                } else {
                    // Empty grantResults means the request was interrupted, so the caller gets
                    // RESULT_CANCELED with no data.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                return;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
