/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services, in place of
 * play-services-base: no device here has Play services). Only the result code the app uses, with
 * Play services' value.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
