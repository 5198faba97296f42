/*
 * Robolectric tests of the last-page ad, which fills banners and interstitials when no network
 * can, and of interstitials shown when the app returns from the background.
 */
package com.cleversolutions

import android.app.Activity
import android.content.Intent
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.android.CASBannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LastPageAndReturnAdsTest {
    @Test
    fun lastPageAdStandsInForBannersAndInterstitials() {
        val activity = newActivity()
        val manager = testManager(activity, "[\"MissingNetwork\"]")
        // Content whose link is empty is expected to be dropped, which leaves the property null;
        // content with a link is kept.
        manager.lastPageAdContent = LastPageAdContent("Own", "Our app", "", "", "")
        assertNull(manager.lastPageAdContent)
        manager.lastPageAdContent = LastPageAdContent("Own", "Our app", "https://example.org/", "", "")
        val events = Recorder()
        val view = CASBannerView(activity, manager)
        view.setAdListener(events)
        activity.setContentView(view)
        idle()
        // Clicking the banner must start an ACTION_VIEW intent for the content's link.
        view.getChildAt(0).performClick()
        val opened = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/", opened.dataString)
        assertTrue(manager.isInterstitialReady())
        // Rewarded stays not ready, because the last-page ad does not fill it.
        assertFalse(manager.isRewardedAdReady())
        manager.showInterstitial(activity, events)
        idle()
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        assertEquals(listOf("presented LastPageAd", "loaded", "clicked", "shown LastPageAd", "closed"), events.events)
    }

    @Test
    fun returnToAppShowsAnInterstitialUnlessSkippedOrDisabled() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val manager = testManager(controller.get())
        manager.loadInterstitial()
        val events = Recorder()
        manager.enableAppReturnAds(events)
        // The skip is set before the first return. Of the three returns, the first is skipped, the
        // second shows an interstitial, and the third comes after return ads are disabled, so only
        // one show and one close are heard.
        manager.skipNextAppReturnAds()
        idle()
        for (i in 1..3) {
            if (i == 3) manager.disableAppReturnAds()
            idle()
            // Stopping the only started activity puts the app in the background, and restarting
            // that activity counts as a return.
            controller.pause().stop()
            controller.restart().resume()
            idle()
            ShadowDialog.getLatestDialog()?.dismiss()
            idle()
        }
        assertEquals(listOf("shown StubNetwork", "closed"), events.events)
    }
}
