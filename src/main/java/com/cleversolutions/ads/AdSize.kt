package com.cleversolutions.ads

import android.content.Context

/**
 * A banner size in dp. Sizes are equal by value, so one size keys one banner unit.
 */
data class AdSize(val width: Int, val height: Int, val isAdaptive: Boolean = false) {

    fun widthPixels(context: Context): Int = (width * context.resources.displayMetrics.density + 0.5f).toInt()

    fun heightPixels(context: Context): Int = (height * context.resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        @JvmField
        val LEADERBOARD = AdSize(728, 90)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)

        /**
         * Leaderboard on screens at least 728 dp wide, else the standard banner.
         */
        @JvmStatic
        fun getSmartBanner(context: Context): AdSize {
            return if (screenWidth(context) >= LEADERBOARD.width) LEADERBOARD else BANNER
        }

        /**
         * The full screen width, with a height between 50 and 90 dp in proportion to it.
         */
        @JvmStatic
        fun getAdaptiveBannerInScreen(context: Context): AdSize {
            val width = screenWidth(context)
            return AdSize(width, (width * BANNER.height / BANNER.width).coerceIn(50, 90), true)
        }

        private fun screenWidth(context: Context): Int {
            val metrics = context.resources.displayMetrics
            return (metrics.widthPixels / metrics.density).toInt()
        }
    }
}
