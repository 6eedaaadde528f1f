/*
 * Forwards pause and resume to the registered listeners in registration order; a listener
 * registered twice is called twice. The other Listener methods are not dispatched from here.
 */
package com.privotec.ttplugins.ttpcore;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes the game activity's life-cycle calls on to every registered listener.
 */
public class TTPAppLifeCycleMgr {

    public interface Listener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);

        boolean onBackPressed();

        void onDestroy();

        void onPaused();

        void onResume(TTPSessionMgr.SessionState sessionState);

        void onStart();

        void onStop();
    }

    /**
     * Never cleared here, so listeners stay registered for the manager's lifetime.
     */
    private final List<Listener> mListeners = new ArrayList<>();

    public void register(Listener listener) {
        mListeners.add(listener);
    }

    public void onPaused() {
        for (Listener listener : mListeners) {
            listener.onPaused();
        }
    }

    public void onResume(TTPSessionMgr.SessionState sessionState) {
        for (Listener listener : mListeners) {
            listener.onResume(sessionState);
        }
    }
}
