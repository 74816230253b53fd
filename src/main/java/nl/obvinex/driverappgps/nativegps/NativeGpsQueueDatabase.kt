/*
 * Room database holding the queue, decision-state and route tables, built once per process and
 * shared by every caller of get. Version 2 added the route table, and MIGRATION_1_2 creates it on
 * upgrade so existing queue and state rows are kept.
 */
package nl.obvinex.driverappgps.nativegps

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
  entities = [NativeGpsQueueEntity::class, NativeGpsStateEntity::class, NativeGpsRouteEntity::class],
  version = 2,
  exportSchema = true,
)
abstract class NativeGpsQueueDatabase : RoomDatabase() {
  abstract fun queue(): NativeGpsQueueDao
  abstract fun state(): NativeGpsStateDao
  abstract fun route(): NativeGpsRouteDao

  companion object {
    @Volatile
    private var instance: NativeGpsQueueDatabase? = null

    private val MIGRATION_1_2 = object : Migration(1, 2) {
      override fun migrate(database: SupportSQLiteDatabase) {
        // The columns must match NativeGpsRouteEntity, because Room validates the migrated schema
        // when the database opens and fails on a mismatch.
        database.execSQL(
          "CREATE TABLE IF NOT EXISTS `native_gps_route` " +
            "(`stateKey` TEXT NOT NULL, `sessionFingerprint` TEXT NOT NULL, " +
            "`encryptedRoute` BLOB NOT NULL, `updatedAtMs` INTEGER NOT NULL, " +
            "PRIMARY KEY(`stateKey`))",
        )
      }
    }

    /**
     * The volatile read skips the lock once built, and the second check inside synchronized stops
     * two threads from creating separate instances. applicationContext keeps the singleton from
     * holding a shorter-lived context.
     */
    fun get(context: Context): NativeGpsQueueDatabase =
      instance ?: synchronized(this) {
        instance ?: Room.databaseBuilder(
          context.applicationContext,
          NativeGpsQueueDatabase::class.java,
          "native-gps-queue-v1.db",
        ).addMigrations(MIGRATION_1_2).build().also { instance = it }
      }
  }
}
