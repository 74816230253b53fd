/*
 * Holds a route's contract version, generation, signature, scope with its expiry, and stops.
 */
package nl.obvinex.driverappgps.nativegps

data class NativeGpsRouteSnapshot(
    val contractVersion: Int,
    val generation: Long,
    val signature: String,
    val routeScope: String,
    val routeScopeExpiresAtMs: Long,
    val stops: List<NativeGpsRouteStop>,
)
