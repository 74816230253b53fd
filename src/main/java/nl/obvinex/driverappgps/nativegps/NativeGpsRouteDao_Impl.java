/*
 * Saves, loads and clears an encrypted route blob in native_gps_route as suspending calls, each
 * passing a block and the caller's continuation to DBUtil.performSuspending. save goes through an
 * insert adapter built once in the constructor, and load reads only the row keyed 'active_route'
 * for the given fingerprint. Because stateKey alone is the primary key, a route saved under
 * 'active_route' for a new fingerprint replaces the one left by an earlier fingerprint.
 */
package nl.obvinex.driverappgps.nativegps;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NativeGpsRouteDao_Impl implements NativeGpsRouteDao {
  private final RoomDatabase __db;

  // Built once and reused by every save; its query and its bind positions 1 to 4 must list the
  // columns in the same order.
  private final EntityInsertAdapter<NativeGpsRouteEntity> __insertAdapterOfNativeGpsRouteEntity;

  public NativeGpsRouteDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfNativeGpsRouteEntity = new EntityInsertAdapter<NativeGpsRouteEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE turns a save with an existing stateKey into an overwrite of that row instead
        // of a primary-key conflict.
        return "INSERT OR REPLACE INTO `native_gps_route` (`stateKey`,`sessionFingerprint`,`encryptedRoute`,`updatedAtMs`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final NativeGpsRouteEntity entity) {
        // The table's text and blob columns are NOT NULL, so binding NULL here makes the insert
        // fail rather than store an empty value.
        if (entity.getStateKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getStateKey());
        }
        if (entity.getSessionFingerprint() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getSessionFingerprint());
        }
        if (entity.getEncryptedRoute() == null) {
          statement.bindNull(3);
        } else {
          statement.bindBlob(3, entity.getEncryptedRoute());
        }
        // updatedAtMs is a primitive long, so it needs no null branch.
        statement.bindLong(4, entity.getUpdatedAtMs());
      }
    };
  }

  @Override
  public Object save(final NativeGpsRouteEntity route,
      @NonNull final Continuation<? super Unit> $completion) {
    // The flags request a writable connection inside a transaction, so the replace is applied as
    // one unit; Unit is the result handed back to the continuation.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfNativeGpsRouteEntity.insert(_connection, route);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object load(final String sessionFingerprint,
      @NonNull final Continuation<? super NativeGpsRouteEntity> $completion) {
    // Both conditions must hold, so a stored route whose fingerprint differs from the one passed
    // in yields null, just as an empty table does.
    final String _sql = "SELECT * FROM native_gps_route WHERE stateKey = 'active_route' AND sessionFingerprint = ? LIMIT 1";
    // Read-only and without a transaction, since this is a single SELECT.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (sessionFingerprint == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sessionFingerprint);
        }
        // Columns are found by name, so the column order of SELECT * does not matter; a missing
        // column throws instead of reading the wrong field.
        final int _columnIndexOfStateKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stateKey");
        final int _columnIndexOfSessionFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionFingerprint");
        final int _columnIndexOfEncryptedRoute = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedRoute");
        final int _columnIndexOfUpdatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMs");
        final NativeGpsRouteEntity _result;
        // The primary key and LIMIT 1 allow at most one row, so one step is enough; when there is
        // no row the result is null, which callers must handle.
        if (_stmt.step()) {
          final String _tmpStateKey;
          if (_stmt.isNull(_columnIndexOfStateKey)) {
            _tmpStateKey = null;
          } else {
            _tmpStateKey = _stmt.getText(_columnIndexOfStateKey);
          }
          final String _tmpSessionFingerprint;
          if (_stmt.isNull(_columnIndexOfSessionFingerprint)) {
            _tmpSessionFingerprint = null;
          } else {
            _tmpSessionFingerprint = _stmt.getText(_columnIndexOfSessionFingerprint);
          }
          final byte[] _tmpEncryptedRoute;
          if (_stmt.isNull(_columnIndexOfEncryptedRoute)) {
            _tmpEncryptedRoute = null;
          } else {
            _tmpEncryptedRoute = _stmt.getBlob(_columnIndexOfEncryptedRoute);
          }
          final long _tmpUpdatedAtMs;
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs);
          _result = new NativeGpsRouteEntity(_tmpStateKey,_tmpSessionFingerprint,_tmpEncryptedRoute,_tmpUpdatedAtMs);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when reading a column throws.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object clear(@NonNull final Continuation<? super Unit> $completion) {
    // Removes every row, whatever its stateKey or fingerprint.
    final String _sql = "DELETE FROM native_gps_route";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed because every column maps to a String, a byte[] or a long.
    return Collections.emptyList();
  }
}
