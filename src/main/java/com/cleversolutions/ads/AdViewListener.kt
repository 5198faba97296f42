/*
 * Events of one banner view: loaded, failed with an AdError code, clicked, and presented with its
 * ad.
 */
package com.cleversolutions.ads

import com.cleversolutions.ads.android.CASBannerView

interface AdViewListener {
    fun onAdViewLoaded(view: CASBannerView)
    fun onAdViewFailed(view: CASBannerView, error: AdError)
    fun onAdViewClicked(view: CASBannerView)
    fun onAdViewPresented(view: CASBannerView, ad: AdStatusHandler)
}
