// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.Collections;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * What the ad server does for the stand-in. It answers every load on the main thread: a
 * well-formed AdMob ad unit id (ca-app-pub-DIGITS/DIGITS) fills with AdMob's own adapter; a
 * malformed one fails with no response info; with no active network the load fails with a network
 * error that carries a response info.
 */
public final class StandInAdServer {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_APP_NOT_FOREGROUND = 3;
    public static final String AD_SOURCE_NAME = "AdMob Network";
    private static final Pattern AD_UNIT_ID = Pattern.compile("ca-app-pub-\\d+/\\d+");

    private StandInAdServer() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void load(Context context, String adUnitId, Consumer<ResponseInfo> onFill, Consumer<LoadAdError> onFail) {
        long start = SystemClock.elapsedRealtime();
        post(() -> {
            if (adUnitId == null || !AD_UNIT_ID.matcher(adUnitId).matches()) {
                onFail.accept(new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id: " + adUnitId, null));
                return;
            }
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                onFail.accept(new LoadAdError(ERROR_CODE_NETWORK_ERROR, "Network error",
                        new ResponseInfo(Collections.emptyList(), null)));
                return;
            }
            AdapterResponseInfo adapter = new AdapterResponseInfo(AdMobAdapter.class.getName(),
                    SystemClock.elapsedRealtime() - start, AD_SOURCE_NAME);
            // A well-formed id on a connected network always fills here, while the SDK can also
            // fail a load with no fill, code 3.
            onFill.accept(new ResponseInfo(Collections.singletonList(adapter), adapter));
        });
    }
}
