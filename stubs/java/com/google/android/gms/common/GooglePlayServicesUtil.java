/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common): Play services, a host
 * app on the device, is not rebuilt. It looks for that app's package on the device.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GooglePlayServicesUtil {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * A dialog saying that Play services are missing, whose button opens their store page.
     */
    public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
        final Intent storePage = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE));
        return new AlertDialog.Builder(activity)
                .setMessage("This app needs Google Play services, which are missing, out of date or disabled on this device.")
                .setPositiveButton("Get Google Play services", (dialog, which) -> activity.startActivityForResult(storePage, requestCode))
                .create();
    }
}
