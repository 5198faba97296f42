/*
 * Robolectric tests of building and initializing managers. They cover test-ad mode with settings
 * taken from manifest meta-data, and remote settings fetched from a local HTTP server, cached, and
 * applied to CAS.settings. They also cover failures reported as No connection, initialization that
 * waits for a resumed activity, and disabling and re-enabling an ad type.
 */
package com.cleversolutions

import android.app.Activity
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.RemoteSettingsLoader
import com.cleversolutions.internal.impl.MediationManagerImpl
import com.cleversolutions.internal.services.PreferenceStore
import com.cleversolutions.stubs.SettingsServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManagerTest {
    /**
     * Asks for banner and interstitial with one remote param and one extra, and the test reads
     * these values back from the settings request body.
     */
    private fun start(activity: Activity, id: String, recorder: InitRecorder): MediationManagerImpl {
        val manager = CAS.buildManager().withManagerId(id).withAdTypes(AdType.Banner, AdType.Interstitial)
            .withRemoteParam("framework", "native").withRemoteExtra("age", "18")
            .withInitListener(recorder).initialize(activity)
        // Lets initialization, including any settings request, finish before the manager is
        // returned.
        idle()
        return manager as MediationManagerImpl
    }

    @Test
    fun testAdModeUsesDemoSettings() {
        val activity = newActivity()
        // In test-ad mode the networks come from this meta-data value, not from a server.
        setMeta(activity, "testMediationData", "{\"networks\": [\"StubNetwork\"]}")
        val recorder = InitRecorder()
        val manager = CAS.buildManager().withManagerId("demo").withTestAdMode(true)
            .withInitListener(recorder).initialize(activity)
        idle()
        assertSame(manager, CAS.manager)
        assertNull(recorder.configs.single().error)
        // Demo mode also supplies last-page content headed Demo Mediation.
        assertTrue(manager.isDemoAdMode())
        assertEquals("Demo Mediation", manager.lastPageAdContent?.headline)
        assertEquals(listOf("StubNetwork"), (manager as MediationManagerImpl).remoteSettings.networks.toList())
    }

    @Test
    fun remoteSettingsAreLoadedAppliedAndCached() {
        val activity = newActivity()
        val recorder = InitRecorder()
        SettingsServer().use { server ->
            setMeta(activity, RemoteSettingsLoader.SETTINGS_URL, server.url)
            val manager = start(activity, "demo.app", recorder)
            assertNull(recorder.configs.single().error)
            assertEquals(listOf("StubNetwork"), manager.getData(AdType.Interstitial, true, null)!!.map { it.networkInfo })
            assertTrue(manager.getData(AdType.Rewarded, true, null)!!.isEmpty())
            // The answer for demo.app is expected to set loading mode 5 and a 20-second banner
            // refresh, and to give interstitials StubNetwork and rewarded nothing.
            assertEquals(5, CAS.settings.loadingMode)
            assertEquals(20, CAS.settings.bannerRefreshInterval)
            assertFalse(manager.isDemoAdMode())
            val request = server.lastRequest!!
            assertEquals(3, request.get("adTypes").asInt)
            assertEquals("native", request.getAsJsonObject("params").get("framework").asString)
            assertEquals("18", request.getAsJsonObject("extras").get("age").asString)
        }
        // The server is gone: the next manager of that id starts from the saved copy.
        CAS.settings.loadingMode = 2
        val cached = start(activity, "demo.app", recorder)
        // configs[1] is the second start's result; it has no error even though no server answers
        // any more.
        assertNull(recorder.configs[1].error)
        assertEquals(5, cached.remoteSettings.loadingMode)
    }

    @Test
    fun unknownIdOrNoServerIsNoConnection() {
        val activity = newActivity()
        val recorder = InitRecorder()
        SettingsServer().use { server ->
            setMeta(activity, RemoteSettingsLoader.SETTINGS_URL, server.url)
            // The server refuses unknown.app, and after the server closes nothing answers at all;
            // both starts are expected to report No connection.
            start(activity, "unknown.app", recorder)
        }
        start(activity, "unknown.app", recorder)
        assertEquals(listOf("No connection", "No connection"), recorder.configs.map { it.error })
    }

    @Test
    fun initializationWaitsForAnActivityAndKeepsAnEarlyLoad() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        setMeta(controller.get(), "testMediationData", "{\"networks\": [\"StubNetwork\"]}")
        val recorder = InitRecorder()
        // The manager gets the Application instead of the activity, and the test expects neither
        // initialization nor the early load to have happened yet.
        val manager = CAS.buildManager().withManagerId("demo").withTestAdMode(true)
            .withInitListener(recorder).initialize(controller.get().application)
        val events = Recorder()
        manager.onAdLoadEvent.add(events)
        manager.loadInterstitial()
        idle()
        assertTrue(recorder.configs.isEmpty() && events.events.isEmpty())
        // A pause and resume releases the deferred start, after which the load requested earlier
        // is expected to complete as well.
        controller.pause().resume()
        idle()
        assertNull(recorder.configs.single().error)
        assertEquals(listOf("loaded Interstitial"), events.events)
    }

    @Test
    fun disabledTypeNeitherLoadsNorShowsUntilEnabled() {
        val activity = newActivity()
        val manager = testManager(activity)
        val events = Recorder()
        manager.onAdLoadEvent.add(events)
        // While the type is disabled, both the load and the show are expected to fail with Manager
        // is disabled; enabling it again starts a load by itself.
        manager.setEnabled(AdType.Interstitial, false)
        manager.loadInterstitial()
        manager.showInterstitial(activity, events)
        idle()
        assertFalse(manager.isEnabled(AdType.Interstitial))
        manager.setEnabled(AdType.Interstitial, true)
        idle()
        // After re-enabling, the stored enabled-types value is expected to be 7.
        assertEquals(7, PreferenceStore.getPreferences(activity).getInt("enabledTypes", 0))
        assertEquals(
            listOf("not loaded Interstitial Manager is disabled", "failed Manager is disabled", "loaded Interstitial"),
            events.events
        )
        assertTrue(manager.isInterstitialReady())
    }
}
