package nl.obvinex.driverappgps.nativegps

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NativeGpsRouteDao {
    /**
     * stateKey is the primary key, so each save replaces the single active_route row, whatever
     * fingerprint it had.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(route: NativeGpsRouteEntity)

    @Query(
        """
        SELECT * FROM native_gps_route
        WHERE stateKey = 'active_route'
            AND sessionFingerprint = :sessionFingerprint
        LIMIT 1
        """,
    )
    /**
     * A row stored under another fingerprint yields null here but is kept.
     */
    suspend fun load(sessionFingerprint: String): NativeGpsRouteEntity?

    @Query("DELETE FROM native_gps_route WHERE stateKey = 'active_route'")
    suspend fun clear()
}
