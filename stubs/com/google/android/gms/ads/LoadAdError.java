// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): not the real SDK.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    private final ResponseInfo mResponseInfo;

    public LoadAdError(int code, String message, ResponseInfo responseInfo) {
        super(code, message);
        mResponseInfo = responseInfo;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }
}
