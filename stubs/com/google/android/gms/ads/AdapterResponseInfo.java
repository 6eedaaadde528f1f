// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): not the real SDK.
package com.google.android.gms.ads;

/**
 * One adapter's part in a load: its class, how long it took and the ad source it served.
 */
public class AdapterResponseInfo {
    /**
     * There is no ad error or ad source id here, which the SDK's AdapterResponseInfo gives.
     */
    private final String mAdapterClassName;
    private final long mLatencyMillis;
    private final String mAdSourceName;

    public AdapterResponseInfo(String adapterClassName, long latencyMillis, String adSourceName) {
        mAdapterClassName = adapterClassName;
        mLatencyMillis = latencyMillis;
        mAdSourceName = adSourceName;
    }

    public String getAdapterClassName() {
        return mAdapterClassName;
    }

    public long getLatencyMillis() {
        return mLatencyMillis;
    }

    public String getAdSourceName() {
        return mAdSourceName;
    }
}
