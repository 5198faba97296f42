/*
 * Helpers shared by the Robolectric tests. They drain the SDK handler's looper and the main
 * looper, move time forward, write manifest meta-data, build test-mode managers, and record
 * callbacks as short strings in order.
 */
package com.cleversolutions

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.impl.MediationManagerImpl
import com.cleversolutions.internal.services.AppServices
import com.cleversolutions.internal.services.SettingsRegistry
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the SDK thread's and the main thread's tasks until both are idle. */
fun idle() {
    // Six rounds, because a task on one looper can post to the other; a chain that needs more
    // rounds stays queued.
    repeat(6) {
        shadowOf(CASHandler.handler.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Moves the fake clock on by the given seconds, one second at a time. */
fun pass(seconds: Int) {
    repeat(seconds) {
        // Each step runs the SDK tasks that fall due within that second, and idle then drains
        // whatever those tasks posted.
        shadowOf(CASHandler.handler.looper).idleFor(Duration.ofSeconds(1))
        idle()
    }
}

fun setMeta(activity: Activity, name: String, value: String) {
    // Writes into the package info that Robolectric holds, so the GET_META_DATA lookup in
    // AppServices.getMetaValue sees the value.
    val info = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!
    // Creates the meta-data bundle when the package has none yet.
    val meta = info.metaData ?: Bundle().also { info.metaData = it }
    meta.putString(name, value)
}

class InitRecorder : InitializationListener {
    val configs = ArrayList<InitialConfiguration>()
    override fun onCASInitialized(config: InitialConfiguration) {
        configs.add(config)
    }
}

fun newActivity(): Activity {
    // Resets process-wide state that an earlier test may have left behind: the return-ads holder
    // and the loading mode.
    AppServices.setReturnAdsHolder(null)
    SettingsRegistry.loadingMode = 2
    // setup takes the activity through create, start and resume, so it is the resumed one.
    return Robolectric.buildActivity(Activity::class.java).setup().get()
}

/** Builds a manager in test ad mode over the stand-in network and waits for its start. */
fun testManager(activity: Activity, networks: String = "[\"StubNetwork\", \"MissingNetwork\"]"): MediationManagerImpl {
    // The default list puts StubNetwork, which fills every request at once, ahead of
    // MissingNetwork.
    setMeta(activity, "testMediationData", "{\"networks\": $networks}")
    // The id is always demo with test-ad mode on, so the networks come from the meta-data just
    // written.
    val manager = CAS.buildManager().withManagerId("demo").withTestAdMode(true).initialize(activity)
    idle()
    return manager as MediationManagerImpl
}

/** Records what a callback or listener hears, as short words in order. */
class Recorder : AdCallback, AdViewListener, AdLoadCallback {
    val events = ArrayList<String>()
    /**
     * Each banner and full-screen pair of callbacks shares a prefix: both clicks record clicked,
     * and both failures record failed, one with a code and one with a message.
     */
    override fun onShown(ad: AdStatusHandler) { events.add("shown " + ad.network) }
    override fun onShowFailed(message: String) { events.add("failed $message") }
    override fun onClicked() { events.add("clicked") }
    override fun onComplete() { events.add("complete") }
    override fun onClosed() { events.add("closed") }
    override fun onAdViewLoaded(view: CASBannerView) { events.add("loaded") }
    override fun onAdViewFailed(view: CASBannerView, error: AdError) { events.add("failed ${error.code}") }
    override fun onAdViewClicked(view: CASBannerView) { events.add("clicked") }
    override fun onAdViewPresented(view: CASBannerView, ad: AdStatusHandler) { events.add("presented " + ad.network) }
    override fun onAdLoaded(type: AdType) { events.add("loaded $type") }
    override fun onAdFailedToLoad(type: AdType, error: String?) { events.add("not loaded $type $error") }
}
