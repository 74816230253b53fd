package nl.obvinex.driverappgps

import nl.obvinex.driverappgps.example.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun bridgeReachesThePluginsByNameAndAnswersCapabilities() {
        AppHost(print = {}).start().use { host ->
            for (name in listOf("NativeGps", "OwnCamera", "AppUpdate")) {
                assertNotNull(name, host.activity.bridge.getPlugin(name))
            }
            val answer = host.call("NativeGps.getCapabilities")
            assertTrue(answer.getBoolean("success"))
            assertEquals(3, answer.getJSONObject("data").getInt("contractVersion"))
            assertEquals("native", answer.getJSONObject("data").getString("engine"))
        }
    }

    @Test
    fun committedResourceIdsResolve() {
        val resources = AppHost(print = {}).start().use { it.activity.resources }
        assertEquals("nl.obvinex.driverappgps:layout/own_camera", resources.getResourceName(R.layout.own_camera))
        assertEquals(0x7f0b0028, R.layout.own_camera)
        assertEquals("Driver App GPS", resources.getString(R.string.app_name))
        assertEquals(0x7f0d001c, R.string.app_name)
    }
}
