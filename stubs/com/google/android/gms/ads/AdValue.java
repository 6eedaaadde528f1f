// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): not the real SDK.
package com.google.android.gms.ads;

/**
 * Only the publisher-provided precision is defined here. The SDK also has unknown, estimated and
 * precise.
 */
public class AdValue {
    /** The precision of a price that the ad server sets itself. */
    public static final int PRECISION_PUBLISHER_PROVIDED = 2;

    private final int mPrecisionType;
    private final String mCurrencyCode;
    private final long mValueMicros;

    public AdValue(int precisionType, String currencyCode, long valueMicros) {
        mPrecisionType = precisionType;
        mCurrencyCode = currencyCode;
        mValueMicros = valueMicros;
    }

    public int getPrecisionType() {
        return mPrecisionType;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public long getValueMicros() {
        return mValueMicros;
    }
}
