package nl.obvinex.driverappgps.nativegps

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per stateKey. Data-class equality compares encryptedRoute by reference, not content.
 */
@Entity(tableName = "native_gps_route")
data class NativeGpsRouteEntity(
    @PrimaryKey
    @ColumnInfo(name = "stateKey")
    val stateKey: String,
    @ColumnInfo(name = "sessionFingerprint")
    val sessionFingerprint: String,
    @ColumnInfo(name = "encryptedRoute")
    val encryptedRoute: ByteArray,
    @ColumnInfo(name = "updatedAtMs")
    val updatedAtMs: Long,
)
