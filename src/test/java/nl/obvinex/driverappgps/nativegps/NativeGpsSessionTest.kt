package nl.obvinex.driverappgps.nativegps

import nl.obvinex.driverappgps.example.AppHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeGpsSessionTest {
    private val fingerprint = "0123456789abcdef0123456789abcdef"

    private fun session(token: String) = JSONObject()
        .put("token", token)
        .put("expiresAt", "2099-01-01T00:00:00Z")
        .put("refreshToken", "gpsr1.refresh")
        .put("refreshExpiresAt", "2099-02-01T00:00:00Z")
        .put("sessionFingerprint", fingerprint)

    @Test
    fun setGpsSessionStoresTheSessionEncrypted() {
        val host = AppHost(print = {}).start()
        val answer = host.call("NativeGps.setGpsSession", session("gpsv1.access"))
        assertEquals(true, answer.getJSONObject("data").getBoolean("configured"))
        val stored = NativeGpsTokenStore(host.activity).loadSession()!!
        assertEquals("gpsv1.access", stored.accessToken)
        assertEquals("gpsr1.refresh", stored.refreshToken)
        assertEquals(fingerprint, stored.sessionFingerprint)
        val raw = host.activity.getSharedPreferences("native_gps_auth_v1", 0).getString("encrypted_token", "")!!
        assertEquals(false, raw.contains("gpsv1"))
    }
}
