/*
 * Checks and requests Android runtime permissions for an Activity, each kind tied to a request
 * code (WRITE_REQUEST, GPS_REQUEST and so on) that the activity's onRequestPermissionsResult sees
 * when the system answers. Below API 23 (Build.VERSION_CODES.M) permissions are granted at
 * install, so every check and ask method there returns true without asking. The ask methods only
 * start the system dialog and report the state before it; the user's answer arrives later through
 * the activity, so a false return means a request is pending, not a refusal.
 */
package sylelor.utils;

import android.Manifest.permission;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionChecker {

    public static String TAG = "PermissionChecker";

    public static final int WRITE_REQUEST = 10;
    public static final int GPS_REQUEST = 11;
    /**
     * An alias, not a separate code: LOCATION_REQUEST and GPS_REQUEST are both 11, so
     * hasPermission(int) handles them in one case.
     */
    public static final int LOCATION_REQUEST = GPS_REQUEST;
    public static final int COARSE_REQUEST = 13;
    public static final int CAMERA_REQUEST = 14;
    /**
     * Used for every askMultiplePermissions request, whatever permissions it includes.
     */
    public static final int MULTIPLE_PERMISSIONS = 100;

    /**
     * Maps a request code to its permission string; a code with no case, such as
     * MULTIPLE_PERMISSIONS, yields false.
     */
    public static boolean hasPermission(Activity context, int nType) {
        boolean has = false;

        switch (nType) {
            case WRITE_REQUEST:
                has = hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
                break;
            case LOCATION_REQUEST:
                has = hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
                break;
            case COARSE_REQUEST:
                has = hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
                break;
            case CAMERA_REQUEST:
                has = hasPermission(context, "android.permission.CAMERA");
                break;
        }
        return has;
    }

    /**
     * Uses checkCallingOrSelfPermission, while askWritePermission, askGpsPermission,
     * askCoarsePermission and askCameraPermission use checkSelfPermission.
     */
    public static boolean hasPermission(Activity context, String permission) {
        boolean has = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            has = (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
        return has;
    }

    public static boolean hasWritePermission(Activity context) {
        return hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public static boolean hasGpsPermission(Activity context) {
        return hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
    }

    public static boolean hasCameraPermission(Activity context) {
        return hasPermission(context, "android.permission.CAMERA");
    }

    // Ask for multiple permissions, return true if already there
    public static boolean askMultiplePermissions(Activity activity, String[] permissions) {
        // Only the permissions not yet granted are requested, in one batch; e.g. asking for camera
        // and fine location with camera already granted requests just fine location and returns
        // false. An empty array returns true and requests nothing.
        boolean hasAll = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> remaining = new ArrayList<>();
            for (String perm : permissions) {
                if (activity.checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "askMultiplePermissions Permission granted: " + perm);
                } else {
                    remaining.add(perm);
                    Log.d(TAG, "askMultiplePermissions Permission denied:  " + perm);
                }
            }

            if (!remaining.isEmpty()) {
                Log.d(TAG, "listPermissionsNeeded: " + remaining.toString());
                // toArray with a presized array keeps the String[] type that requestPermissions
                // expects.
                activity.requestPermissions(remaining.toArray(new String[remaining.size()]), MULTIPLE_PERMISSIONS);
                hasAll = false;
            }
        }
        return hasAll;
    }

    // Ask for a permission, return true if has been already granted
    public static boolean askPermission(Activity context, String permission, int reqId) {
        return askPermission(context, permission, reqId, true);
    }

    /**
     * With askAgain true the request is sent even when already granted, yet true is still
     * returned; the three-argument overload always passes true, so it re-requests a granted
     * permission too.
     */
    public static boolean askPermission(Activity context, String permission, int reqId, boolean askAgain) {
        boolean has = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission " + permission + " is granted, forceRequest: " + askAgain);
                if (askAgain)
                    context.requestPermissions(new String[]{permission}, reqId);
            } else {
                context.requestPermissions(new String[]{permission}, reqId);
                has = false;
            }
        }
        return has;
    }

    /**
     * Same pattern as askPermission with the permission and code fixed to WRITE_EXTERNAL_STORAGE
     * and WRITE_REQUEST; forceRequest plays the role of askAgain.
     */
    public static boolean askWritePermission(Activity context, boolean forceRequest) {
        boolean has = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "askWritePermission: Write Permission is granted");
                if (forceRequest)
                    context.requestPermissions(new String[]{permission.WRITE_EXTERNAL_STORAGE}, WRITE_REQUEST);
            } else {
                context.requestPermissions(new String[]{permission.WRITE_EXTERNAL_STORAGE}, WRITE_REQUEST);
                has = false;
            }
        }
        return has;
    }

    /**
     * Fine location under GPS_REQUEST, the same code as LOCATION_REQUEST, so results for both
     * arrive as 11.
     */
    public static boolean askGpsPermission(Activity context, boolean forceRequest) {
        boolean has = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, " ACCESS_FINE_LOCATION Permission is granted");
                if (forceRequest)
                    context.requestPermissions(new String[]{permission.ACCESS_FINE_LOCATION}, GPS_REQUEST);
            } else {
                Log.d(TAG, " ACCESS_FINE_LOCATION Permission not granted, ask for permission");
                context.requestPermissions(new String[]{permission.ACCESS_FINE_LOCATION}, GPS_REQUEST);
                has = false;
            }
        }
        return has;
    }


    /**
     * Coarse location has its own code, COARSE_REQUEST (13), so its result can be told apart from
     * a fine-location request.
     */
    public static boolean askCoarsePermission(Activity context, boolean forceRequest) {
        boolean has = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, " ACCESS_COARSE_LOCATION Permission is granted");
                if (forceRequest)
                    context.requestPermissions(new String[]{permission.ACCESS_COARSE_LOCATION}, COARSE_REQUEST);
            } else {
                context.requestPermissions(new String[]{permission.ACCESS_COARSE_LOCATION}, COARSE_REQUEST);
                has = false;
            }
        }
        return has;
    }

    /**
     * Camera under CAMERA_REQUEST (14); as in the other ask methods, a false return means the
     * dialog was started, and the outcome must be read in the activity's callback.
     */
    public static boolean askCameraPermission(Activity context, boolean forceRequest) {
        boolean has = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, " CAMERA Permission is granted");
                if (forceRequest)
                    context.requestPermissions(new String[]{permission.CAMERA}, CAMERA_REQUEST);
            } else {
                context.requestPermissions(new String[]{permission.CAMERA}, CAMERA_REQUEST);
                has = false;
            }
        }
        return has;
    }
}
