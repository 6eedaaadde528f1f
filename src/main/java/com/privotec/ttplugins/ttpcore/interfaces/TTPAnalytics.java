/*
 * Receives every event the plug-in logs, as a name with JSON parameters.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import org.json.JSONObject;

/**
 * The game's analytics, handed to the plug-in through the service map.
 */
public interface TTPAnalytics {
    void logEvent(String name, JSONObject params);
}
