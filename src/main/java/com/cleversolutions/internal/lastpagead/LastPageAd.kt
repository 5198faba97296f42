/*
 * An agent with no network behind it. requestAd reports loaded at once, so the agent is ready as
 * soon as load returns. As a banner it builds one view lazily from the app context and keeps it
 * until disposeAd. Full screen, it builds a fresh view inside a full-screen dialog and reports
 * shown right after the dialog opens.
 */
package com.cleversolutions.internal.lastpagead

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.services.AppServices

/**
 * Shows the manager's own Last Page Ad content when the networks have no fill: the headline and
 * text, as a banner or full screen; a click opens the destination URL.
 */
class LastPageAd(internal val content: LastPageAdContent) : MediationAgent() {
    private var view: View? = null

    override fun requestAd() {
        onAdLoaded()
    }

    override fun getView(): View? {
        // The view is built once and reused, so each isReadyFor call moves the same view instead
        // of making a new one.
        return view ?: createView(AppServices.getContextService().context).also { view = it }
    }

    override fun showAd(activity: Activity) {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // A new view for each show, with the activity as its context, apart from the cached banner
        // view.
        dialog.setContentView(createView(activity))
        // Any dismissal, the back button included, ends the show and resets the agent to idle.
        dialog.setOnDismissListener { onAdClosed() }
        dialog.show()
        onAdShown()
    }

    override fun disposeAd() {
        view = null
    }

    private fun createView(context: Context): View {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setBackgroundColor(Color.rgb(0, 64, 128))
        for (text in arrayOf(content.headline, content.adText)) {
            val label = TextView(context)
            label.text = text
            label.setTextColor(Color.WHITE)
            label.gravity = Gravity.CENTER
            layout.addView(label)
        }
        layout.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(content.destinationURL))
            // Starting an activity from a context that is not an activity, such as the app context
            // of the banner view, needs NEW_TASK.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            onAdClicked()
        }
        return layout
    }
}
