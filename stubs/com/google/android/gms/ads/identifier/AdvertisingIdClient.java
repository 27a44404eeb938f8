/*
 * Gives one cached random UUID and never limits tracking; the real client asks Play services.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the ad-id client, which asks Google Play services (absent from this host) for the
 * advertising id. On the test class path only: the id is a random UUID made on the first call and
 * kept after that; ad tracking is not limited.
 */
public class AdvertisingIdClient {
    private static Info info;

    public static synchronized Info getAdvertisingIdInfo(Context context) {
        if (info == null) info = new Info(UUID.randomUUID().toString());
        return info;
    }

    public static class Info {
        private final String id;

        Info(String id) { this.id = id; }

        public String getId() { return id; }

        public boolean isLimitAdTrackingEnabled() { return false; }
    }
}
