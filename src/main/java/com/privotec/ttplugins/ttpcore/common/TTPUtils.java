/*
 * Converts mediation adapter class names into "admob-" network names and checks whether the device
 * is connected.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public class TTPUtils {
    private static final String CUSTOM_EVENT_NETWORK = "admob-customevent";

    /**
     * An adapter class com.google.ads.mediation.NETWORK.ClassName gives "admob-network", in lower
     * case; null gives null.
     */
    public static String convertAdMobMedName(String className) {
        if (className == null) {
            return null;
        }
        String[] parts = className.split("\\.");
        // A name without dots is used whole: "Foo" gives "admob-foo".
        String network = parts.length > 1 ? parts[parts.length - 2] : className;
        return "admob-" + network.toLowerCase(Locale.ROOT);
    }

    /**
     * As above, but the custom-event adapter names no network, so the ad source name gives it.
     */
    public static String convertAdMobMedName(String className, String adSourceName) {
        String name = convertAdMobMedName(className);
        // The custom-event adapter takes its network from the source name: source "Foo" gives
        // "admob-foo". With a null source name the result stays "admob-customevent".
        if (CUSTOM_EVENT_NETWORK.equals(name) && adSourceName != null) {
            return "admob-" + adSourceName.toLowerCase(Locale.ROOT);
        }
        return name;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, or an active one that is not connected, counts as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
