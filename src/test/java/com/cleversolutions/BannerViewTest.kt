/*
 * Robolectric tests of CASBannerView backed by test-mode managers. They cover the event order for
 * load, click and failures, the bannerSize layout attribute, resizing, the refresh countdown,
 * gravity placement and destroy. Every test gathers the listener's events in the shared Recorder
 * and compares the list as a whole.
 */
package com.cleversolutions

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerViewTest {
    private val events = Recorder()

    /**
     * No explicit load follows this call, so the events the tests expect come from the view's own
     * first load once it is attached and idled.
     */
    private fun show(activity: Activity, view: CASBannerView): CASBannerView {
        view.setAdListener(events)
        activity.setContentView(view)
        idle()
        return view
    }

    @Test
    fun loadsShowsAndClicks() {
        val activity = newActivity()
        val view = show(activity, CASBannerView(activity, testManager(activity)))
        view.getChildAt(0).performClick()
        // The ad is expected to be reported presented before loaded, and a click on the ad's own
        // view must reach the listener.
        assertEquals(listOf("presented StubNetwork", "loaded", "clicked"), events.events)
    }

    @Test
    fun noManagerNoFillAndDisabled() {
        val activity = newActivity()
        // Three failures are expected, spread over the view with no manager, the manager that
        // cannot fill, and the disabled type; the last view must end with no child.
        CAS.manager = null
        show(activity, CASBannerView(activity)).loadNextAd()
        idle()
        val manager = testManager(activity, "[\"MissingNetwork\"]")
        // With the last-page ad cleared, nothing can fill in when MissingNetwork gives no ad.
        manager.lastPageAdContent = null
        val view = show(activity, CASBannerView(activity, manager))
        manager.setEnabled(AdType.Banner, false)
        view.loadNextAd()
        idle()
        assertEquals(listOf("failed 1002", "failed 1001", "failed 1002"), events.events)
        assertNull(view.getChildAt(0))
    }

    @Test
    fun sizeFromLayoutAttribute() {
        val activity = newActivity()
        // Each attribute value must turn into its AdSize when the view is inflated by class name.
        for ((value, size) in listOf("mediumRectangle" to AdSize.MEDIUM_RECTANGLE, "leaderboard" to AdSize.LEADERBOARD)) {
            val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.bannerSize, value).build()
            val view = LayoutInflater.from(activity).createView(activity, "CASBannerView", "com.cleversolutions.ads.android.", attrs)
            assertEquals(size, (view as CASBannerView).getSize())
        }
    }

    @Test
    fun newSizeLoadsANewAd() {
        val activity = newActivity()
        val manager = testManager(activity)
        val view = show(activity, CASBannerView(activity, manager))
        val first = view.getChildAt(0)
        // A new size is expected to replace the child with an ad from a LEADERBOARD waterfall
        // whose height matches that size.
        view.setSize(AdSize.LEADERBOARD)
        idle()
        assertNotSame(first, view.getChildAt(0))
        assertNotNull(manager.getData(AdType.Banner, true, AdSize.LEADERBOARD))
        assertEquals(AdSize.LEADERBOARD.heightPixels(activity), view.getChildAt(0).layoutParams.height)
    }

    @Test
    fun refreshCountdownReplacesTheAd() {
        val activity = newActivity()
        val view = show(activity, CASBannerView(activity, testManager(activity)))
        // With a 10-second interval the first ad survives 10 seconds and is replaced within 2
        // more. The last assertion requires that no replacement happened while the view was
        // invisible, nor while the interval was 0.
        view.refreshInterval = 10
        val first = view.getChildAt(0)
        pass(10)
        assertEquals(first, view.getChildAt(0))
        pass(2)
        val second = view.getChildAt(0)
        assertNotSame(first, second)
        view.visibility = View.INVISIBLE
        pass(15)
        view.visibility = View.VISIBLE
        view.refreshInterval = 0
        pass(15)
        assertEquals(second, view.getChildAt(0))
    }

    @Test
    fun gravityPlacesTheAdAndDestroyRemovesIt() {
        val activity = newActivity()
        val view = show(activity, CASBannerView(activity, testManager(activity)))
        view.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        // In an exact 1000 by 500 box, the gravity centres the ad horizontally and puts its bottom
        // at 500.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1000, 500)
        val ad = view.getChildAt(0)
        assertEquals((1000 - ad.width) / 2, ad.left)
        assertEquals(500, ad.bottom)
        // After destroy the view has no child, yet unconstrained it still measures to the BANNER
        // height.
        view.destroy()
        assertNull(view.getChildAt(0))
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        assertEquals(AdSize.BANNER.heightPixels(activity), view.measuredHeight)
    }
}
