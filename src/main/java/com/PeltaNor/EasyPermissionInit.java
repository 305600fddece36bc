package com.PeltaNor;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

import java.util.List;

/**
 * Asks for the given permissions; the answer comes to the activity's onRequestPermissionsResult
 * with EasyPermissionConstants.PERMISSION_REQUEST_CODE.
 */
public class EasyPermissionInit {

    public EasyPermissionInit(Activity activity, List<String> permissions) {
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]),
                EasyPermissionConstants.PERMISSION_REQUEST_CODE);
    }
}
