/*
 * Sets up a Room database over three tables (an event queue, keyed state blobs and a route blob)
 * and hands out one lazily built DAO per table. When a connection opens, Room calls the delegate
 * from createOpenDelegate. It creates the tables on a fresh file, checks an existing file with
 * onValidateSchema, and then onOpen starts the invalidation tracker built in
 * createInvalidationTracker over the same table names. The three table names used by the delegate,
 * the tracker and clearAllTables must stay the same set, or clearing and change tracking would
 * miss a table.
 */
package nl.obvinex.driverappgps.nativegps;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NativeGpsQueueDatabase_Impl extends NativeGpsQueueDatabase {
  // Built on first call to queue(); volatile so a thread that reads it without the lock still sees
  // a fully constructed DAO once another thread has stored it.
  private volatile NativeGpsQueueDao _nativeGpsQueueDao;

  // Built on first call to state(), with the same volatile publication rule as the queue DAO.
  private volatile NativeGpsStateDao _nativeGpsStateDao;

  // Built on first call to route(), with the same volatile publication rule as the queue DAO.
  private volatile NativeGpsRouteDao _nativeGpsRouteDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Version 2 and the first identity hash describe this schema to Room; that hash is the same
    // string createAllTables writes into room_master_table, so the two must always change
    // together.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(2, "c44f3cc8f7d51c23944e1b16e4774c7f", "a87f8179817733e3bb058792b7d39fc3") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // eventId is the only key and every column except lastReason is NOT NULL; IF NOT EXISTS
        // lets this run on a file that already has the table without failing.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `native_gps_events` (`eventId` TEXT NOT NULL, `sessionFingerprint` TEXT NOT NULL, `encryptedPayload` BLOB NOT NULL, `state` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `nextAttemptAtMs` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, `lastReason` TEXT, PRIMARY KEY(`eventId`))");
        // The state and route tables share one layout: a text stateKey key, the fingerprint, an
        // encrypted blob and an update time.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `native_gps_state` (`stateKey` TEXT NOT NULL, `sessionFingerprint` TEXT NOT NULL, `encryptedState` BLOB NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`stateKey`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `native_gps_route` (`stateKey` TEXT NOT NULL, `sessionFingerprint` TEXT NOT NULL, `encryptedRoute` BLOB NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`stateKey`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 is a fixed single slot that Room reads back on later opens to compare with the
        // delegate's hash; OR REPLACE overwrites the stored value instead of failing on the fixed
        // id.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c44f3cc8f7d51c23944e1b16e4774c7f')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only the three app tables are dropped; room_master_table stays and gets its hash
        // rewritten when createAllTables runs again.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `native_gps_events`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `native_gps_state`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `native_gps_route`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Starts change tracking on every newly opened connection, so observers of the three
        // tables hear about writes made through it.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Runs before any migration step changes the tables, so triggers that depend on a table's
        // layout are removed first.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // The fourth Column argument is the primary-key position (1 only for eventId, 0
        // elsewhere), and the third is the NOT NULL flag (false only for lastReason).
        final Map<String, TableInfo.Column> _columnsNativeGpsEvents = new HashMap<String, TableInfo.Column>(8);
        _columnsNativeGpsEvents.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNativeGpsEvents.put("sessionFingerprint", new TableInfo.Column("sessionFingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNativeGpsEvents.put("encryptedPayload", new TableInfo.Column("encryptedPayload", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNativeGpsEvents.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNativeGpsEvents.put("attempts", new TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNativeGpsEvents.put("nextAttemptAtMs", new TableInfo.Column("nextAttemptAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNativeGpsEvents.put("createdAtMs", new TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNativeGpsEvents.put("lastReason", new TableInfo.Column("lastReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysNativeGpsEvents = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesNativeGpsEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNativeGpsEvents = new TableInfo("native_gps_events", _columnsNativeGpsEvents, _foreignKeysNativeGpsEvents, _indicesNativeGpsEvents);
        // Reads the live schema from the connection; equals compares columns, foreign keys and
        // indices. For example, if lastReason had been created NOT NULL, only its notNull flag
        // differs, yet the check fails and the other two tables are never examined.
        final TableInfo _existingNativeGpsEvents = TableInfo.read(connection, "native_gps_events");
        if (!_infoNativeGpsEvents.equals(_existingNativeGpsEvents)) {
          // The message carries both the expected and the found layout, so a mismatch can be
          // diagnosed from the error text alone.
          return new RoomOpenDelegate.ValidationResult(false, "native_gps_events(nl.obvinex.driverappgps.nativegps.NativeGpsQueueEntity).\n"
                  + " Expected:\n" + _infoNativeGpsEvents + "\n"
                  + " Found:\n" + _existingNativeGpsEvents);
        }
        // Reached only when native_gps_events matched, so a failure report always names just the
        // first table that differs.
        final Map<String, TableInfo.Column> _columnsNativeGpsState = new HashMap<String, TableInfo.Column>(4);
        _columnsNativeGpsState.put("stateKey", new TableInfo.Column("stateKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNativeGpsState.put("sessionFingerprint", new TableInfo.Column("sessionFingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNativeGpsState.put("encryptedState", new TableInfo.Column("encryptedState", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNativeGpsState.put("updatedAtMs", new TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysNativeGpsState = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesNativeGpsState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNativeGpsState = new TableInfo("native_gps_state", _columnsNativeGpsState, _foreignKeysNativeGpsState, _indicesNativeGpsState);
        final TableInfo _existingNativeGpsState = TableInfo.read(connection, "native_gps_state");
        if (!_infoNativeGpsState.equals(_existingNativeGpsState)) {
          return new RoomOpenDelegate.ValidationResult(false, "native_gps_state(nl.obvinex.driverappgps.nativegps.NativeGpsStateEntity).\n"
                  + " Expected:\n" + _infoNativeGpsState + "\n"
                  + " Found:\n" + _existingNativeGpsState);
        }
        // Same check for the route table, whose layout mirrors native_gps_state column for column.
        final Map<String, TableInfo.Column> _columnsNativeGpsRoute = new HashMap<String, TableInfo.Column>(4);
        _columnsNativeGpsRoute.put("stateKey", new TableInfo.Column("stateKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNativeGpsRoute.put("sessionFingerprint", new TableInfo.Column("sessionFingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNativeGpsRoute.put("encryptedRoute", new TableInfo.Column("encryptedRoute", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNativeGpsRoute.put("updatedAtMs", new TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysNativeGpsRoute = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesNativeGpsRoute = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNativeGpsRoute = new TableInfo("native_gps_route", _columnsNativeGpsRoute, _foreignKeysNativeGpsRoute, _indicesNativeGpsRoute);
        final TableInfo _existingNativeGpsRoute = TableInfo.read(connection, "native_gps_route");
        if (!_infoNativeGpsRoute.equals(_existingNativeGpsRoute)) {
          return new RoomOpenDelegate.ValidationResult(false, "native_gps_route(nl.obvinex.driverappgps.nativegps.NativeGpsRouteEntity).\n"
                  + " Expected:\n" + _infoNativeGpsRoute + "\n"
                  + " Found:\n" + _existingNativeGpsRoute);
        }
        // Success carries no message; it is returned only after all three tables matched.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No full-text shadow tables or views exist, so both maps are empty and only the three named
    // base tables are observed.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "native_gps_events","native_gps_state","native_gps_route");
  }

  @Override
  public void clearAllTables() {
    // Empties the three tables through the base class; false says there are no foreign keys to
    // handle, matching the empty foreign-key sets in onValidateSchema.
    super.performClear(false, "native_gps_events", "native_gps_state", "native_gps_route");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation needs; the state and
    // route implementations both report empty lists.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(NativeGpsQueueDao.class, NativeGpsQueueDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(NativeGpsStateDao.class, NativeGpsStateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(NativeGpsRouteDao.class, NativeGpsRouteDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because the schema declares no auto-migrations, so Room has no spec classes to
    // instantiate and getAutoMigrations builds none either.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  @NonNull
  public NativeGpsQueueDao queue() {
    // Lock-free fast path once the DAO exists. Inside the lock the null check runs again, so two
    // threads that both saw null still create only one instance and every caller shares it.
    if (_nativeGpsQueueDao != null) {
      return _nativeGpsQueueDao;
    } else {
      synchronized(this) {
        if(_nativeGpsQueueDao == null) {
          _nativeGpsQueueDao = new NativeGpsQueueDao_Impl(this);
        }
        return _nativeGpsQueueDao;
      }
    }
  }

  @Override
  @NonNull
  public NativeGpsStateDao state() {
    // Same double-checked lazy creation as queue(), guarded by the same monitor on this database.
    if (_nativeGpsStateDao != null) {
      return _nativeGpsStateDao;
    } else {
      synchronized(this) {
        if(_nativeGpsStateDao == null) {
          _nativeGpsStateDao = new NativeGpsStateDao_Impl(this);
        }
        return _nativeGpsStateDao;
      }
    }
  }

  @Override
  @NonNull
  public NativeGpsRouteDao route() {
    // Same double-checked lazy creation as queue(); all three getters lock on this, so creating
    // one DAO briefly blocks the others.
    if (_nativeGpsRouteDao != null) {
      return _nativeGpsRouteDao;
    } else {
      synchronized(this) {
        if(_nativeGpsRouteDao == null) {
          _nativeGpsRouteDao = new NativeGpsRouteDao_Impl(this);
        }
        return _nativeGpsRouteDao;
      }
    }
  }
}
