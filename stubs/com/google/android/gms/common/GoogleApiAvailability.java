// Stand-in for Google Play services' GoogleApiAvailability: reports the services as available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** isGooglePlayServicesAvailable: 0, available. */
    public int a(Context context) {
        return 0;
    }

    /** isUserResolvableError: codes 1-3 (missing, update required, disabled). */
    public boolean a(int errorCode) {
        return errorCode >= 1 && errorCode <= 3;
    }

    /** getErrorDialog */
    public Dialog a(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
