package com.cleversolutions

import com.cleversolutions.ads.android.CAS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManagerTest {
    @Test
    fun testAdModeUsesDemoSettings() {
        val activity = newActivity()
        setMeta(activity, "testMediationData", "{\"networks\": [\"StubNetwork\"]}")
        val recorder = InitRecorder()
        val manager = CAS.buildManager().withManagerId("demo").withTestAdMode(true)
            .withInitListener(recorder).initialize(activity)
        idle()
        assertSame(manager, CAS.manager)
        assertEquals(1, recorder.configs.size)
        assertNull(recorder.configs[0].error)
        assertTrue(manager.isDemoAdMode())
        assertEquals("Demo Mediation", manager.lastPageAdContent?.headline)
    }
}
