/*
 * Receives an ad when its holder reports it shown.
 */
package com.cleversolutions.ads

interface AdPaidCallback {
    fun onAdRevenuePaid(ad: AdStatusHandler)
}
