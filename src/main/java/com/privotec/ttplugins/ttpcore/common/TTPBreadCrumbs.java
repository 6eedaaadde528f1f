/*
 * Writes breadcrumb text to the Android log at info level.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;

public class TTPBreadCrumbs {
    private static final String TAG = "TTPBreadCrumbs";

    public static void writeBreadCrumb(String text) {
        Log.i(TAG, text);
    }
}
