// Stand-in for Google Analytics' HitBuilders (a service that is not rebuilt here).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        /**
         * Returns an empty map, where Google Analytics' builder sets the screenview hit type.
         */
        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
