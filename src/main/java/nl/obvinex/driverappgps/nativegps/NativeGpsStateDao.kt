package nl.obvinex.driverappgps.nativegps

interface NativeGpsStateDao {
    suspend fun all(sessionFingerprint: String): List<NativeGpsStateEntity>

    suspend fun insertAll(states: List<NativeGpsStateEntity>)

    suspend fun clear()

    // Clears all stored states, then inserts the given ones (if any).
    suspend fun replaceAll(states: List<NativeGpsStateEntity>) {
        // Clearing runs first, so if insertAll fails afterwards no stored states remain.
        clear()
        if (states.isEmpty()) return
        insertAll(states)
    }
}
