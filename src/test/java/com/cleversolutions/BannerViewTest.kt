package com.cleversolutions

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.android.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerViewTest {
    @Test
    fun sizeFromLayoutAttribute() {
        val activity = newActivity()
        for ((value, size) in listOf("mediumRectangle" to AdSize.MEDIUM_RECTANGLE, "leaderboard" to AdSize.LEADERBOARD)) {
            val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.bannerSize, value).build()
            assertEquals(size, CASBannerView(activity, attrs).getSize())
        }
    }
}
