/*
 * The manager's own ad, which LastPageAd shows when no network fills.
 */
package com.cleversolutions.ads

data class LastPageAdContent(
    val headline: String,
    val adText: String,
    val destinationURL: String,
    val imageURL: String,
    val iconURL: String
)
