/*
 * Stand-in for Google Play services' analytics hit builders: each builder's a() gives the hit's
 * parameters, named as in the Measurement Protocol, from what was set on it.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class f {

    static class Hit {
        final Map<String, String> params = new HashMap<>();

        Hit(String type) {
            params.put("&t", type);
        }

        public Map<String, String> a() {
            return new HashMap<>(params);
        }
    }

    /** A screen view. */
    public static class a extends Hit {
        public a() {
            super("screenview");
        }
    }

    /** An event. */
    public static class b extends Hit {
        public b() {
            super("event");
        }

        public b a(String category) {
            params.put("&ec", category);
            return this;
        }

        public b b(String label) {
            params.put("&el", label);
            return this;
        }

        public b c(String action) {
            params.put("&ea", action);
            return this;
        }

        /** A custom dimension. */
        public b a(int index, String value) {
            params.put("&cd" + index, value);
            return this;
        }
    }

    /** An exception. */
    public static class c extends Hit {
        public c() {
            super("exception");
        }

        public c a(String description) {
            params.put("&exd", description);
            return this;
        }

        public c a(boolean fatal) {
            params.put("&exf", fatal ? "1" : "0");
            return this;
        }
    }
}
