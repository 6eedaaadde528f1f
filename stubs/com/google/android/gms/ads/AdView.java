// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * A banner. A load gives loaded (or failed), then impression and paid event; while paused the
 * result is held back until resume. A tap on a loaded banner reports clicked and opened, as the
 * ad's page opens.
 */
public class AdView extends View {
    /** The stand-in's fixed price of one impression. */
    private static final long PRICE_MICROS = 500;

    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener = new AdListener() {
    };
    private OnPaidEventListener mOnPaidEventListener;
    private ResponseInfo mResponseInfo;
    private boolean mPaused;
    private Runnable mHeldResult;

    public AdView(Context context) {
        super(context);
        setOnClickListener(view -> {
            if (mResponseInfo != null) {
                mAdListener.onAdClicked();
                mAdListener.onAdOpened();
            }
        });
    }

    /**
     * A second call just replaces the size, whereas the SDK throws IllegalStateException because
     * the size can be set only once.
     */
    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAdSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(mAdSize.getWidthInPixels(getContext()), mAdSize.getHeightInPixels(getContext()));
        }
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        mOnPaidEventListener = onPaidEventListener;
    }

    /** The last loaded ad's; a failed load leaves the banner on it. */
    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    /**
     * The request is ignored. A missing ad size or ad unit id does not throw IllegalStateException
     * as it does in the SDK; a null id only fails the load.
     */
    public void loadAd(AdRequest request) {
        StandInAdServer.load(getContext(), mAdUnitId, info -> deliver(() -> {
            mResponseInfo = info;
            mAdListener.onAdLoaded();
            mAdListener.onAdImpression();
            if (mOnPaidEventListener != null) {
                mOnPaidEventListener.onPaidEvent(new AdValue(AdValue.PRECISION_PUBLISHER_PROVIDED,
                        StandInFullScreenAd.CURRENCY_CODE, PRICE_MICROS));
            }
        }), error -> deliver(() -> mAdListener.onAdFailedToLoad(error)));
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        Runnable heldResult = mHeldResult;
        mHeldResult = null;
        if (heldResult != null) {
            heldResult.run();
        }
    }

    private void deliver(Runnable result) {
        if (mPaused) {
            mHeldResult = result;
        } else {
            result.run();
        }
    }
}
