package com.cleversolutions.ads

/**
 * 1001: no fill; 1002: no mediation manager, or banners are disabled.
 */
class AdError(val code: Int)
