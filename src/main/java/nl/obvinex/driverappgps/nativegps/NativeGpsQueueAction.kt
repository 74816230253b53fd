package nl.obvinex.driverappgps.nativegps

/**
 * settle accepts only COMPLETE and DEAD_LETTER and throws on the others.
 */
internal enum class NativeGpsQueueAction {
  COMPLETE,
  RETRY,
  REFRESH_AUTH,
  DEAD_LETTER,
}
