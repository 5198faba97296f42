// Stand-in for an ad network's adapter, for tests only: the agents of the network "StubNetwork"
// in the settings are made from it. It fills every request at once: a banner is a plain coloured
// view, an interstitial or rewarded ad a plain full-screen dialog whose closing reports
// completion (rewarded) and close.
package com.cleversolutions.adapters

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.services.AppServices

class StubNetworkAdapter : MediationAgent() {
    private var view: View? = null

    override fun requestAd() {
        onAdLoaded()
    }

    override fun getView(): View? {
        if (adType != AdType.Banner) return null
        return view ?: TextView(AppServices.getContextService().context).apply {
            text = "Test ad"
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.rgb(255, 200, 0))
            setOnClickListener { onAdClicked() }
        }.also { view = it }
    }

    override fun showAd(activity: Activity) {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(TextView(activity).apply {
            text = "Test $adType ad"
            setOnClickListener { onAdClicked() }
        })
        dialog.setOnDismissListener {
            if (adType == AdType.Rewarded) onAdCompleted()
            onAdClosed()
        }
        dialog.show()
        onAdShown()
    }

    override fun disposeAd() {
        view = null
    }
}
