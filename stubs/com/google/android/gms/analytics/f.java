// Stand-in for Google Analytics' HitBuilders (shrunk name f): d builds a screen-view hit, a an
// event hit; a() returns the hit's fields as a map for the tracker's send.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class f {

    /** ScreenViewBuilder */
    public static class d {
        /** build */
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<>();
            hit.put("type", "screenview");
            return hit;
        }
    }

    /** EventBuilder */
    public static class a {
        private final Map<String, String> hit = new HashMap<>();

        public a() {
            hit.put("type", "event");
        }

        /** setCategory */
        public a a(String category) {
            hit.put("category", category);
            return this;
        }

        /** setAction */
        public a b(String action) {
            hit.put("action", action);
            return this;
        }

        /** build */
        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }
}
