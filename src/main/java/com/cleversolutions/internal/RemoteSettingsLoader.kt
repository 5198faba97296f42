/*
 * Its run posts the manager id, the enabled-type flags and the builder's remote params and extras
 * as JSON. It then parses the reply, saves the raw JSON under the manager id for
 * RemoteSettings.loadCached, and hands the parsed settings to the manager. A missing URL, an I/O
 * error, a non-200 status or an unparsable reply instead logs the failure and posts
 * ERROR_INITIALIZATION to the main thread. It blocks on the network, so it must not run on the
 * main thread.
 */
package com.cleversolutions.internal

import android.content.Context
import android.util.Log
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.impl.MediationManagerImpl
import com.cleversolutions.internal.services.AppServices
import com.cleversolutions.internal.services.PreferenceStore
import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks the remote settings server, whose URL is the application meta-data value
 * [SETTINGS_URL], for the manager's settings.
 */
class RemoteSettingsLoader(
    private val context: Context,
    private val manager: MediationManagerImpl,
    private val enabledFlags: Int,
    private val remoteParams: Map<String, String>,
    private val remoteExtras: Map<String, String>
) : Runnable {

    override fun run() {
        val settings = try {
            val json = request()
            // The reply is saved only once it parses, so a bad reply never replaces the cached
            // copy. A null parse becomes an IOException and shares the failure path.
            RemoteSettings.parse(json)?.also {
                PreferenceStore.saveSettings(PreferenceStore.getPreferences(context), manager.managerID, json)
            } ?: throw IOException("Invalid settings")
        } catch (e: IOException) {
            Log.e("CAS", "Update Remote settings failed: $e")
            CASHandler.main(manager.CommandRunnable(MediationManagerImpl.ERROR_INITIALIZATION))
            return
        }
        // This call lies outside the try, so exceptions from the manager are not taken for load
        // failures.
        manager.onSettingsLoaded(settings)
    }

    private fun request(): String {
        // A missing meta-data value fails the same way a network error does.
        val url = AppServices.getMetaValue(SETTINGS_URL) ?: throw IOException("No $SETTINGS_URL meta-data")
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val body = mapOf(
                "managerId" to manager.managerID,
                "adTypes" to enabledFlags,
                "params" to remoteParams,
                "extras" to remoteExtras
            )
            connection.outputStream.use { it.write(Gson().toJson(body).toByteArray()) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP " + connection.responseCode)
            }
            return connection.inputStream.use { it.reader().readText() }
        } finally {
            // Runs on success and on every throw, so the connection is released either way.
            connection.disconnect()
        }
    }

    companion object {
        const val SETTINGS_URL = "casSettingsURL"
    }
}
