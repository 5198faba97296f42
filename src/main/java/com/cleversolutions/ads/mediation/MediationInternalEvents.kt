/*
 * Lets mediation code read the units of a type and size, primary or secondary, and attach a
 * handler that is told of their agents' status changes.
 */
package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType

interface MediationInternalEvents {
    fun getData(type: AdType, primary: Boolean, size: AdSize?): List<MediationUnit>?

    @Deprecated(message = "Will be removed in the future")
    fun getInternalRef(type: AdType, primary: Boolean, size: AdSize?): Any?

    fun setHandler(handler: Handler?, type: AdType, size: AdSize?)

    /**
     * Told of each status change of its unit's agents.
     */
    interface Handler {
        fun onStatusChanged(unit: MediationUnit)
    }
}
