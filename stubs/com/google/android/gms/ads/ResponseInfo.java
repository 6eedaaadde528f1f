// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): not the real SDK.
package com.google.android.gms.ads;

import java.util.List;

/**
 * There is no response id or response extras here, unlike the SDK's ResponseInfo, which has
 * getResponseId and getResponseExtras.
 */
public class ResponseInfo {
    private final List<AdapterResponseInfo> mAdapterResponses;
    private final AdapterResponseInfo mLoadedAdapterResponseInfo;

    /** The loaded adapter is null where no adapter filled the request. */
    public ResponseInfo(List<AdapterResponseInfo> adapterResponses, AdapterResponseInfo loadedAdapterResponseInfo) {
        mAdapterResponses = adapterResponses;
        mLoadedAdapterResponseInfo = loadedAdapterResponseInfo;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return mAdapterResponses;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return mLoadedAdapterResponseInfo;
    }

    public String getMediationAdapterClassName() {
        return mLoadedAdapterResponseInfo == null ? null : mLoadedAdapterResponseInfo.getAdapterClassName();
    }
}
