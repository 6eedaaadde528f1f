// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): not the real SDK.
package com.google.ads.mediation.admob;

/**
 * AdMob's own adapter: the mediation class of every ad the stand-in serves, and the key of the
 * request's AdMob extras.
 */
public class AdMobAdapter {
}
