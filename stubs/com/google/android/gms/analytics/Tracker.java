// Stand-in for Google Analytics' Tracker: logs the screen name and each hit with android.util.Log
// and sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", "hit (not sent) screen=" + screenName + " " + hit);
    }
}
