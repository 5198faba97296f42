package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationAgent

/**
 * The agents of one waterfall, in the order they are tried.
 */
class Waterfall(private val units: List<MediationAgent>) {
    fun getUnits(): List<MediationAgent> = units

    fun getAllUnits(): List<MediationAgent> = units
}
