package nl.obvinex.driverappgps.nativegps

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per state_key. Data-class equality compares encryptedRoute by reference, not content.
 */
@Entity(tableName = "native_gps_route_state")
data class NativeGpsRouteEntity(
    @PrimaryKey
    @ColumnInfo(name = "state_key")
    val stateKey: String,
    @ColumnInfo(name = "session_fingerprint")
    val sessionFingerprint: String,
    @ColumnInfo(name = "encrypted_route")
    val encryptedRoute: ByteArray,
    @ColumnInfo(name = "updated_at_ms")
    val updatedAtMs: Long,
)
