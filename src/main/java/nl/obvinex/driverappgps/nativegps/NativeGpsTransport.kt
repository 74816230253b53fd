package nl.obvinex.driverappgps.nativegps

interface NativeGpsTransport {
    /**
     * Suspends; the token is supplied per call rather than held.
     */
    suspend fun deliver(payload: NativeGpsEventPayload, token: String): NativeGpsTransportResult
}
