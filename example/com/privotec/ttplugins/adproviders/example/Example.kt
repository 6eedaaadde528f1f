/*
 * Drives every AdMob format once from the command line and prints what happens, inside a
 * Robolectric Android environment. main checks the arguments, passes them on as system properties
 * and runs the Example class through JUnitCore. Its single test builds an activity and a service
 * map, creates the provider, and takes each format through the same steps: set listener, load,
 * drain the main looper, show, drain again, print the event parameters. The banner is requested
 * while the life-cycle manager reports a pause, so its load result only arrives at the resume.
 */
package com.privotec.ttplugins.adproviders.example

import android.app.Activity
import android.os.Looper
import com.privotec.ttplugins.adproviders.AdmobAdProvider
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.TTPAnalytics
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import kotlin.system.exitProcess

/**
 * Does the game's part, under Robolectric: fills the service map, creates the plug-in and runs
 * every format on the ad unit id and location given, printing each callback and event.
 * Arguments: AD_UNIT_ID LOCATION [landscape]
 */
fun main(args: Array<String>) {
    // Fewer than two arguments exit with status 2, kept apart from the status 1 of a failed run.
    if (args.size < 2) {
        println("usage: AD_UNIT_ID LOCATION [landscape]")
        exitProcess(2)
    }
    // Robolectric loads the example again in its own class loader: the arguments reach it as
    // system properties.
    System.setProperty("example.key", args[0])
    System.setProperty("example.location", args[1])
    // Only a third argument spelled exactly "landscape" gives true; any other value, or none,
    // gives false.
    System.setProperty("example.landscape", (args.getOrNull(2) == "landscape").toString())
    val result = JUnitCore.runClasses(Example::class.java)
    // Each failure's stack trace is printed before the exit status reports the failure.
    result.failures.forEach { println(it.trace) }
    // Robolectric leaves a non-daemon looper thread running.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Example {

    /**
     * Builds a dynamic proxy for listener interface T that prints every call with its arguments
     * and returns null. That result only suits methods returning void, as every listener method
     * shown does.
     */
    private inline fun <reified T> printer(format: String): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            println("$format listener: ${method.name}(${args?.joinToString() ?: ""})")
            null
        } as T

    /**
     * Runs everything queued on the main looper, so callbacks posted there have run before the
     * next step reads any state.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun printEvents(format: String, showEvent: JSONObject, firebaseEvent: JSONObject) {
        println("$format show event parameters: $showEvent")
        println("$format Firebase impression event: $firebaseEvent")
    }

    @Test
    fun run() {
        val key = System.getProperty("example.key")
        val location = System.getProperty("example.location")
        val landscape = System.getProperty("example.landscape").toBoolean()

        // setup() takes the activity through create, start and resume, so the ads have a live
        // activity to show on.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val lifeCycleMgr = TTPAppLifeCycleMgr()
        val serviceMap = TTPServiceManager.ServiceMap()
        serviceMap.addService(TTPAppInfo::class.java, TTPAppInfo(activity))
        serviceMap.addService(TTPAppLifeCycleMgr::class.java, lifeCycleMgr)
        serviceMap.addService(TTPAnalytics::class.java, TTPAnalytics { name, params -> println("analytics: $name $params") })
        // The providers read the activity, the life-cycle manager and analytics from this map, so
        // all three are added before the provider is built; true turns on the banner's debug
        // events.
        val adProvider = AdmobAdProvider(serviceMap, true)

        val appOpen = adProvider.appOpenProvider
        appOpen.setListener(printer("app open"))
        // Consent is given here, so the request carries no non-personalised extra.
        appOpen.loadAd(key, landscape, true)
        idle()
        appOpen.show()
        idle()
        printEvents("app open", appOpen.adShowEventParameters, appOpen.createFirebaseAdImpressionEvent())

        val interstitials = adProvider.interstitialsProvider
        interstitials.setListener(printer("interstitial"))
        interstitials.loadAd(key)
        idle()
        // Checked before the show, while the ad is still loaded.
        println("interstitial can show without internet connection: ${interstitials.canShowWithoutInternetConnection()}")
        interstitials.show(location)
        idle()
        printEvents("interstitial", interstitials.adShowEventParameters, interstitials.createFirebaseAdImpressionEvent())

        val rewardedAds = adProvider.rewardedAdsProvider
        rewardedAds.setListener(printer("rewarded"))
        rewardedAds.loadAd(key)
        idle()
        rewardedAds.show(location)
        idle()
        printEvents("rewarded", rewardedAds.adShowEventParameters, rewardedAds.createFirebaseAdImpressionEvent())

        val rewardedInterstitials = adProvider.rewardedInterstitialsProvider
        rewardedInterstitials.setListener(printer("rewarded interstitial"))
        rewardedInterstitials.loadAd(key)
        idle()
        rewardedInterstitials.show(location)
        idle()
        printEvents(
            "rewarded interstitial",
            rewardedInterstitials.adShowEventParameters,
            rewardedInterstitials.createFirebaseAdImpressionEvent()
        )

        val banners = adProvider.bannersProvider
        banners.setListener(printer("banner"))
        banners.setAdKey(key)
        // Same order as the tests use: key, then sizes, then init, then request.
        banners.calculateBannerSizes(landscape)
        println("banner sizes: house ads ${banners.houseAdsBannerSize}, real ${banners.realBannerSize}, height ${banners.heightInPixels} px")
        banners.initBanners()
        // Pausing before the request makes the banner hold its load result, so draining the looper
        // below delivers nothing to the listener.
        lifeCycleMgr.onPaused()
        banners.requestBanner()
        idle()
        println("banner paused: its load result waits for the resume")
        // The resume reaches the banner through the life-cycle manager and delivers the held
        // result.
        lifeCycleMgr.onResume(TTPSessionMgr.SessionState.CONTINUED_SESSION)
        // A banner that loaded while hidden logs its impression event at its first show.
        banners.notifyShow()
        printEvents("banner", banners.adShowEventParameters, banners.createFirebaseAdImpressionEvent())
    }
}
