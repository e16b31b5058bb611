/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services, in
 * place of play-services-base: no device here has Play services). As a stand-in for the host
 * service it answers SUCCESS, so the app's registration path runs and no error is ever shown.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
