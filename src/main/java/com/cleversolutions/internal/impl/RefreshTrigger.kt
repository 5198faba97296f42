package com.cleversolutions.internal.impl

import com.cleversolutions.basement.CASHandler
import java.lang.ref.WeakReference

/**
 * One step of a banner's refresh countdown each second, on the SDK thread, while the view asks
 * for more.
 */
class RefreshTrigger(private val view: WeakReference<BannerView>) : Runnable {
    override fun run() {
        if (view.get()?.handleVisibleActionLoop() == true) {
            CASHandler.post(1000L, this)
        }
    }
}
