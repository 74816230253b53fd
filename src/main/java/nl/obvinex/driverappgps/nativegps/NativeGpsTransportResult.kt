/*
 * Holds one delivery outcome: the HTTP status and body, or a failure label when no response
 * arrived.
 */
package nl.obvinex.driverappgps.nativegps

data class NativeGpsTransportResult(
    val statusCode: Int?,
    val body: String?,
    val transportFailure: String? = null,
)
