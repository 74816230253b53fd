package nl.obvinex.driverappgps.nativegps

/**
 * A queue row marked in flight, with its decrypted payload.
 */
data class ClaimedNativeGpsEvent(
    val entity: NativeGpsQueueEntity,
    val payload: NativeGpsEventPayload,
)
