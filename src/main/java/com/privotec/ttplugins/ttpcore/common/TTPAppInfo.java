/*
 * Wraps the activity the game hands over, which providers then read from the service map under
 * this class.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;

/**
 * The game's activity, on which the plug-in loads and shows its ads.
 */
public class TTPAppInfo {
    private final Activity mActivity;

    public TTPAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
