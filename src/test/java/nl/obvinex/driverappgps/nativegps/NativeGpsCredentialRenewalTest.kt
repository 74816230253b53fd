package nl.obvinex.driverappgps.nativegps

import java.time.Instant
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class NativeGpsCredentialRenewalTest {
    private val fingerprint = "0123456789abcdef0123456789abcdef"
    private val store = NativeGpsTokenStore(RuntimeEnvironment.getApplication(), PlainTestCipher)
    private val calls = mutableListOf<String>()
    private var answerFingerprint = fingerprint
    private val authenticator = object : NativeGpsAuthenticator {
        override suspend fun refresh(refreshToken: String): NativeGpsRefreshedCredentials {
            calls += refreshToken
            return NativeGpsRefreshedCredentials(
                "gpsv1.renewed", inFromNow(3_600_000L), "gpsr1.renewed", inFromNow(86_400_000L), answerFingerprint,
            )
        }
    }

    private fun inFromNow(ms: Long) = Instant.ofEpochMilli(System.currentTimeMillis() + ms).toString()

    private fun storeSession(accessExpiresInMs: Long) =
        store.save("gpsv1.old", inFromNow(accessExpiresInMs), "gpsr1.old", inFromNow(86_400_000L), fingerprint)

    @Test
    fun renewsWithinFiveMinutesOfExpiryAndStopsWhenInactive() {
        storeSession(accessExpiresInMs = 4 * 60_000L)
        var active = true
        val scope = TestScope()
        val job = startNativeGpsCredentialRenewal(scope, store, authenticator) { active }
        scope.runCurrent()
        assertEquals(listOf("gpsr1.old"), calls)
        assertEquals("gpsv1.renewed", store.loadSession()?.accessToken)
        assertEquals("gpsr1.renewed", store.loadSession()?.refreshToken)

        active = false
        scope.advanceTimeBy(60_001L)
        assertTrue(job.isCompleted)
        assertEquals(1, calls.size)
    }

    @Test
    fun leavesATokenFarFromExpiryAlone() {
        storeSession(accessExpiresInMs = 60 * 60_000L)
        val scope = TestScope()
        val job = startNativeGpsCredentialRenewal(scope, store, authenticator) { true }
        scope.advanceTimeBy(3 * 60_000L + 1)
        job.cancel()
        assertEquals(emptyList<String>(), calls)
        assertEquals("gpsv1.old", store.loadSession()?.accessToken)
    }

    @Test
    fun savesNothingForAnotherSession() {
        storeSession(accessExpiresInMs = 60_000L)
        answerFingerprint = "fedcba9876543210fedcba9876543210"
        val scope = TestScope()
        val job = startNativeGpsCredentialRenewal(scope, store, authenticator) { true }
        scope.runCurrent()
        job.cancel()
        assertEquals(1, calls.size)
        assertEquals("gpsv1.old", store.loadSession()?.accessToken)
        assertEquals(fingerprint, store.storedSessionFingerprint())
    }
}
