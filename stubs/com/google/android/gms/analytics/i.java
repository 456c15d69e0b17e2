// Stand-in for Google Analytics' Tracker (shrunk name i): logs the screen name and each hit with
// android.util.Log and sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class i {
    private String screenName;

    /** setScreenName */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    /** send */
    public void a(Map<String, String> hit) {
        Log.i("Analytics", "hit (not sent) screen=" + screenName + " " + hit);
    }
}
