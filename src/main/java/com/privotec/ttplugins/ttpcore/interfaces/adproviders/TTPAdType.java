/*
 * Names the ad formats; each name() fills the events' "adType" parameter.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public enum TTPAdType {
    APP_OPEN,
    BANNERS,
    INTERSTITIALS,
    REWARDED_ADS,
    REWARDED_INTERSTITIAL
}
