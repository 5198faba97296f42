/*
 * Reads and writes the SDK's private shared preferences: the banner size in pixels, an
 * enabled-types value, and one settings JSON string per manager id, stored under settings_ plus
 * the id. Writes go through apply, so memory is updated at once and the disk write happens in the
 * background.
 */
package com.cleversolutions.internal.services

import android.content.Context
import android.content.SharedPreferences
import com.cleversolutions.ads.AdSize

object PreferenceStore {
    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("com.cleversolutions.ads", Context.MODE_PRIVATE)

    @JvmStatic
    fun saveBannerSize(preferences: SharedPreferences, context: Context, size: AdSize) {
        preferences.edit()
            .putInt("bannerWidth", size.widthPixels(context))
            .putInt("bannerHeight", size.heightPixels(context))
            .apply()
    }

    @JvmStatic
    fun saveEnabledTypes(preferences: SharedPreferences, context: Context, flags: Int) {
        // The context is not used; flags are stored exactly as given.
        preferences.edit().putInt("enabledTypes", flags).apply()
    }

    @JvmStatic
    fun saveSettings(preferences: SharedPreferences, managerId: String, json: String) {
        preferences.edit().putString("settings_$managerId", json).apply()
    }

    @JvmStatic
    fun getSettings(preferences: SharedPreferences, managerId: String): String? =
        preferences.getString("settings_$managerId", null)
}
