package nl.obvinex.driverappgps.nativegps

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val RENEWAL_CHECK_MS = 60_000L
private const val RENEWAL_MARGIN_MS = 5L * 60L * 1_000L

/**
 * Renews the access token before it lapses, so a flush rarely meets an expired token. Checks once a
 * minute while isActive() holds.
 */
fun startNativeGpsCredentialRenewal(
    scope: CoroutineScope,
    tokenStore: NativeGpsTokenStore,
    authenticator: NativeGpsAuthenticator,
    isActive: () -> Boolean,
): Job = scope.launch {
    while (isActive()) {
        try {
            renewIfDue(tokenStore, authenticator)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A refused save or a failed read waits for the next check.
        }
        delay(RENEWAL_CHECK_MS)
    }
}

private suspend fun renewIfDue(tokenStore: NativeGpsTokenStore, authenticator: NativeGpsAuthenticator) {
    val now = System.currentTimeMillis()
    val session = tokenStore.loadSession(now) ?: return
    val due = session.accessToken.isEmpty() || session.accessExpiresAtMs - now <= RENEWAL_MARGIN_MS
    if (!due || !session.refreshValid(now)) return
    val refreshed = authenticator.refresh(session.refreshToken ?: return) ?: return
    // As in the worker: credentials for another session are never saved.
    if (refreshed.sessionFingerprint != session.sessionFingerprint) return
    tokenStore.save(
        token = refreshed.token,
        expiresAt = refreshed.expiresAt,
        refreshToken = refreshed.refreshToken,
        refreshExpiresAt = refreshed.refreshExpiresAt,
        sessionFingerprint = refreshed.sessionFingerprint,
    )
}
