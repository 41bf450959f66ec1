/*
 * Reads the cached fixes of every enabled location provider without requesting fresh ones.
 * lastKnownLocations gathers the non-null fixes. getBestLocation then picks the one with the
 * smallest accuracy radius, and getLastKnownLocation picks the one with the newest timestamp.
 */
package com.wh.ubtrip.at.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationUtils {

    // 各个可用定位来源中精度最高的上次定位，没有时经纬度为 0.0
    public static Map<String, Object> getBestLocation(Context context) {
        Location best = null;
        for (Location location : lastKnownLocations(context)) {
            // A smaller getAccuracy value means a tighter radius in metres. For example, a 20 m
            // network fix wins over a 50 m gps fix; when two are equal, the one seen first is
            // kept.
            if (best == null || location.getAccuracy() < best.getAccuracy()) {
                best = location;
            }
        }
        Map<String, Object> map = new HashMap<>();
        // Both keys are always present, holding 0.0 when there is no fix, so callers never find a
        // key missing.
        map.put("latitude", best == null ? 0.0 : best.getLatitude());
        map.put("longitude", best == null ? 0.0 : best.getLongitude());
        return map;
    }

    // 所有定位来源中最新的上次定位，没有时为 null
    public static Location getLastKnownLocation(Context context) {
        Location newest = null;
        for (Location location : lastKnownLocations(context)) {
            // A strictly greater time is needed to replace the current pick, so when two fixes
            // share a timestamp the first one is kept.
            if (newest == null || location.getTime() > newest.getTime()) {
                newest = location;
            }
        }
        return newest;
    }

    private static Iterable<Location> lastKnownLocations(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<Location> locations = new ArrayList<>();
        // getProviders(true) returns enabled providers only. getLastKnownLocation throws
        // SecurityException when the app lacks location permission.
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null) {
                locations.add(location);
            }
        }
        return locations;
    }
}
