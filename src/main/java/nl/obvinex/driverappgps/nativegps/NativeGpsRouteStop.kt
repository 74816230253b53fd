/*
 * Immutable record for one stop on a route: a deal id, validated coordinates, a route order, and
 * optional date and time strings for the event, setup and teardown.
 */
package nl.obvinex.driverappgps.nativegps

data class NativeGpsRouteStop(
  val dealId: Long,
  val latitude: Double,
  val longitude: Double,
  val routeOrder: Int,
  val eventDate: String?,
  val eventStartTime: String?,
  val eventEndTime: String?,
  val setupDate: String?,
  val teardownDate: String?,
  val setupArrival: String?,
  val setupDeparture: String?,
  val teardownArrival: String?,
  val teardownDeparture: String?
)
