package nl.obvinex.driverappgps.nativegps

interface NativeGpsAuthenticator {
    /**
     * Null when the refresh token is refused or the server cannot be reached.
     */
    suspend fun refresh(refreshToken: String): NativeGpsRefreshedCredentials?
}
