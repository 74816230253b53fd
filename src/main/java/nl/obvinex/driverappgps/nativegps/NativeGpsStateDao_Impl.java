/*
 * Stores encrypted state blobs keyed by stateKey in native_gps_state as suspending calls, each
 * passing a block to DBUtil.performSuspending or, for replaceAll, to a transaction wrapper.
 * insertAll writes a list through the insert adapter built in the constructor. all reads one
 * fingerprint's rows in key order, and clear empties the table. Because replaceAll runs the
 * interface's default body inside one transaction, the writes it makes commit or roll back
 * together.
 */
package nl.obvinex.driverappgps.nativegps;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NativeGpsStateDao_Impl implements NativeGpsStateDao {
  private final RoomDatabase __db;

  // Shared by every insertAll call; its bind positions 1 to 4 must follow the column list in its
  // query.
  private final EntityInsertAdapter<NativeGpsStateEntity> __insertAdapterOfNativeGpsStateEntity;

  public NativeGpsStateDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfNativeGpsStateEntity = new EntityInsertAdapter<NativeGpsStateEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // stateKey alone is the key, so a row with an existing stateKey overwrites the stored one
        // even when that row belonged to another fingerprint.
        return "INSERT OR REPLACE INTO `native_gps_state` (`stateKey`,`sessionFingerprint`,`encryptedState`,`updatedAtMs`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final NativeGpsStateEntity entity) {
        // The text and blob columns are NOT NULL, so binding NULL here makes the insert fail
        // rather than store an empty value.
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
        if (entity.getEncryptedState() == null) {
          statement.bindNull(3);
        } else {
          statement.bindBlob(3, entity.getEncryptedState());
        }
        // A primitive long needs no null branch.
        statement.bindLong(4, entity.getUpdatedAtMs());
      }
    };
  }

  @Override
  public Object insertAll(final List<NativeGpsStateEntity> states,
      @NonNull final Continuation<? super Unit> $completion) {
    // The whole list is written in one transaction, so an exception partway rolls back the rows
    // already written. If the list holds two states with stateKey 'a', only the later one is kept;
    // an empty list writes nothing.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfNativeGpsStateEntity.insert(_connection, states);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Runs the interface's default replaceAll inside a single transaction.
  @Override
  public Object replaceAll(final List<NativeGpsStateEntity> states,
      @NonNull final Continuation<? super Unit> $completion) {
    // __cont is the continuation supplied inside the transaction, so the default body's suspending
    // calls run within it and its writes are undone together if it throws.
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> NativeGpsStateDao.super.replaceAll(states, __cont), $completion);
  }

  @Override
  public Object all(final String sessionFingerprint,
      @NonNull final Continuation<? super List<NativeGpsStateEntity>> $completion) {
    // Rows of other fingerprints are excluded; ORDER BY stateKey sorts by key text, so 'a' comes
    // before 'b' on every call.
    final String _sql = "SELECT * FROM native_gps_state WHERE sessionFingerprint = ? ORDER BY stateKey";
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
        // column throws.
        final int _columnIndexOfStateKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stateKey");
        final int _columnIndexOfSessionFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionFingerprint");
        final int _columnIndexOfEncryptedState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedState");
        final int _columnIndexOfUpdatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMs");
        // Starts empty, so a fingerprint with no rows gets an empty list, never null.
        final List<NativeGpsStateEntity> _result = new ArrayList<NativeGpsStateEntity>();
        // Each step moves to the next sorted row, and one entity is appended per row, keeping the
        // query order.
        while (_stmt.step()) {
          final NativeGpsStateEntity _item;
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
          final byte[] _tmpEncryptedState;
          if (_stmt.isNull(_columnIndexOfEncryptedState)) {
            _tmpEncryptedState = null;
          } else {
            _tmpEncryptedState = _stmt.getBlob(_columnIndexOfEncryptedState);
          }
          final long _tmpUpdatedAtMs;
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs);
          _item = new NativeGpsStateEntity(_tmpStateKey,_tmpSessionFingerprint,_tmpEncryptedState,_tmpUpdatedAtMs);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when reading a row throws.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object clear(@NonNull final Continuation<? super Unit> $completion) {
    // Removes the rows of every fingerprint, not just the current session's.
    final String _sql = "DELETE FROM native_gps_state";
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
