package com.cleversolutions.ads

/**
 * What a listener learns of an ad: the network it comes from, its type and its load status.
 */
interface AdStatusHandler {
    val network: String
    val adType: AdType
    val status: Int
}
