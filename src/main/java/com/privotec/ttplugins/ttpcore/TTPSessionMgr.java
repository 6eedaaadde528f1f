/*
 * Holds the session state that a resume passes to life-cycle listeners.
 */
package com.privotec.ttplugins.ttpcore;

public class TTPSessionMgr {

    /**
     * Whether a resume of the game continues its session or starts a new one.
     */
    public enum SessionState {
        CONTINUED_SESSION,
        NEW_SESSION
    }
}
