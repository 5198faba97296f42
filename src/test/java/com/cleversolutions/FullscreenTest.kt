/*
 * Robolectric tests of interstitial and rewarded ads on a test-mode manager that shows its ads as
 * dialogs, and of waterfall inspection and status events. Clicking the dialog's content and
 * dismissing the dialog drive the click, completion and close callbacks.
 */
package com.cleversolutions

import android.view.ViewGroup
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationInternalEvents
import com.cleversolutions.ads.mediation.MediationUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FullscreenTest {
    @Test
    fun interstitialLoadsShowsAndLoadsAgain() {
        val activity = newActivity()
        val manager = testManager(activity)
        val events = Recorder()
        manager.onAdLoadEvent.add(events)
        // The expected list ends with a second load after closed, so in the default loading mode,
        // closing an interstitial starts the next load by itself.
        manager.loadInterstitial()
        idle()
        assertTrue(manager.isInterstitialReady())
        manager.showInterstitial(activity, events)
        idle()
        assertTrue(manager.isFullscreenAdVisible())
        // The ad's view is the first child of the dialog's content frame.
        ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        assertFalse(manager.isFullscreenAdVisible())
        assertEquals(listOf("loaded Interstitial", "shown StubNetwork", "clicked", "closed", "loaded Interstitial"), events.events)
        assertTrue(manager.isInterstitialReady())
    }

    @Test
    fun rewardedCompletesBeforeCloseAndWaitsInManualMode() {
        val activity = newActivity()
        val manager = testManager(activity)
        // With loading mode 5, a show before loadRewardedAd fails as not ready, and no reload
        // follows the close, so the rewarded ad ends not ready.
        CAS.settings.loadingMode = 5
        val events = Recorder()
        manager.showRewardedAd(activity, events)
        manager.loadRewardedAd()
        idle()
        manager.showRewardedAd(activity, events)
        idle()
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        // complete comes before closed because the dialog's dismiss listener reports completion
        // first.
        assertEquals(listOf("failed Ad not ready", "shown StubNetwork", "complete", "closed"), events.events)
        assertFalse(manager.isRewardedAdReady())
    }

    @Test
    fun waterfallInspectionAndStatusEvents() {
        val activity = newActivity()
        val manager = testManager(activity)
        val heard = ArrayList<String>()
        manager.setHandler(object : MediationInternalEvents.Handler {
            override fun onStatusChanged(unit: MediationUnit) { heard.add("handler " + unit.networkInfo) }
        }, AdType.Rewarded, null)
        manager.onStatusChanged.add(object : com.cleversolutions.ads.AdStatusListener {
            override fun onAdStatusChanged(ad: com.cleversolutions.ads.AdStatusHandler) { heard.add("listener " + ad.status) }
        })
        // With true, the rewarded list names only StubNetwork even though the settings also list
        // MissingNetwork; with false, the interstitial list names LastPageAd.
        val primary = manager.getData(AdType.Rewarded, true, null)!!
        assertEquals(listOf("StubNetwork"), primary.map { it.networkInfo })
        assertEquals(listOf("LastPageAd"), manager.getData(AdType.Interstitial, false, null)!!.map { it.networkInfo })
        // getInternalRef is expected to pair the network names with the very list that getData
        // returned.
        @Suppress("DEPRECATION")
        assertEquals(Pair(listOf("StubNetwork"), primary), manager.getInternalRef(AdType.Rewarded, true, null))
        manager.loadRewardedAd()
        idle()
        // The handler set for Rewarded is expected to be heard before the manager-wide listener,
        // which sees status 2.
        assertEquals(listOf("handler StubNetwork", "listener 2"), heard)
    }
}
