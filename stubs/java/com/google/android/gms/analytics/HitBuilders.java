/* Stand-in for Google Analytics for Android (not on Maven Central): see GoogleAnalytics. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> mMap = new HashMap<>();

        public EventBuilder() {
            mMap.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            mMap.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mMap.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mMap.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mMap);
        }
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> map = new HashMap<>();
            map.put("&t", "screenview");
            return map;
        }
    }
}
