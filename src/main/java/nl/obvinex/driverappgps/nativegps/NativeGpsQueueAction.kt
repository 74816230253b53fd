/*
 * Lists the actions a queue decision can carry; settle accepts only COMPLETE and DEAD_LETTER.
 */
package nl.obvinex.driverappgps.nativegps

enum class NativeGpsQueueAction {
  COMPLETE,
  RETRY,
  REFRESH_AUTH,
  DEAD_LETTER,
}
