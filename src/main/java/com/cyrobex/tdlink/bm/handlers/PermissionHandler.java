/*
 * Requests location, camera and storage permissions for the main activity and reports grants to
 * the record fragment. requestPermissions asks for all three under one request code;
 * requestCameraPermission asks for camera alone under another. When a location or camera grant
 * arrives, onRequestPermissionsResult notifies the fragment tagged "RecordFragment". It does so
 * only while the matching public flag is 1, then sets that flag to 2 so the fragment hears about
 * the grant only once. A denied storage permission finishes the activity.
 */
package com.cyrobex.tdlink.bm.handlers;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.cyrobex.tdlink.bm.MainActivity;
import com.cyrobex.tdlink.bm.fragment.RecordFragment;

public class PermissionHandler {
    private final String TAG = PermissionHandler.class.getSimpleName();

    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_CAMERA = 2;

    /**
     * Only the value 1 triggers the fragment callback on a location grant; handling that grant
     * changes it to 2.
     */
    public int needRequestPermission;
    /**
     * Same rule as needRequestPermission, for the camera grant from either request code.
     */
    public int needRequestCameraPermission;

    private MainActivity activity;
    private FragmentManager fm;

    public PermissionHandler(MainActivity activity) {
        this.activity = activity;
        fm = activity.getSupportFragmentManager();
    }

    /**
     * True only when all three permissions are granted; one missing grant is enough to return
     * false.
     */
    public boolean checkPermissions() {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions() {
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_COARSE_LOCATION);
    }

    public void requestCameraPermission() {
        activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array is ignored before any index is read.
        if (grantResults.length == 0)
            return;

        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA:
                // The camera request contains one permission, so only index 0 is checked.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG,"CAMERA permission granted");
                    if (needRequestCameraPermission == 1) {
                        Fragment frag = fm.findFragmentByTag("RecordFragment");
                        if (frag != null) {
                            ((RecordFragment) frag).requestedCameraPermission();
                        }
                        needRequestCameraPermission = 2;
                    }
                }
                break;
            case PERMISSION_REQUEST_COARSE_LOCATION:
                // Each permission is paired with its result by position. Location and camera
                // grants notify the fragment; denials of those two are ignored, while a storage
                // denial finishes the activity.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            if (needRequestPermission == 1) {
                                Fragment frag = fm.findFragmentByTag("RecordFragment");
                                if (frag != null) {
                                    ((RecordFragment) frag).requestedPermission();
                                }
                                needRequestPermission = 2;
                            }
                        } else if (permissions[i].equals(Manifest.permission.CAMERA)) {
                            if (needRequestCameraPermission == 1) {
                                Fragment frag = fm.findFragmentByTag("RecordFragment");
                                if (frag != null) {
                                    ((RecordFragment) frag).requestedCameraPermission();
                                }
                                needRequestCameraPermission = 2;
                            }
                        }
                    } else {
                        // Storage access is required; close the activity without it
                        if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            activity.finish();
                        }
                    }
                }
                break;
        }
    }
}
