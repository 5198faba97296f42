package com.cleversolutions.ads.mediation

/**
 * One entry of a waterfall.
 */
interface MediationUnit {
    val networkInfo: String
}
