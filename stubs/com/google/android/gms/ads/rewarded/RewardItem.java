// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): not the real SDK.
package com.google.android.gms.ads.rewarded;

/**
 * This is a class with a constructor here, whereas the SDK's RewardItem is an interface with these
 * two getters.
 */
public class RewardItem {
    private final int mAmount;
    private final String mType;

    public RewardItem(int amount, String type) {
        mAmount = amount;
        mType = type;
    }

    public int getAmount() {
        return mAmount;
    }

    public String getType() {
        return mType;
    }
}
