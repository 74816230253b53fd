/*
 * Implements NativeGpsQueueDao on Room as a persistent queue of encrypted GPS events in the
 * native_gps_events table, where each row is in state pending, in_flight or dead_letter. insert
 * adds rows, nextPending finds the oldest due pending row of a session, and markInFlight moves a
 * row from pending to in_flight. complete deletes an in_flight row, retry returns one to pending
 * with a later due time, and deadLetter parks it. recoverInFlight, quarantine and
 * deadLetterAllActive move rows in bulk or from either active state. Each method runs as a
 * suspending call through DBUtil: reads use a read-only connection without a transaction, writes
 * run inside one, and each update returns how many rows it changed so the caller can tell whether
 * the row was still in the state the WHERE clause expects.
 */
package nl.obvinex.driverappgps.nativegps;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class NativeGpsQueueDao_Impl implements NativeGpsQueueDao {
  // Database whose connections every query below borrows through DBUtil; apart from the insert
  // adapter, the class keeps no other state.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insert, so the insert SQL and its parameter
  // binding live in one place.
  private final EntityInsertAdapter<NativeGpsQueueEntity> __insertAdapterOfNativeGpsQueueEntity;

  public NativeGpsQueueDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfNativeGpsQueueEntity = new EntityInsertAdapter<NativeGpsQueueEntity>() {
      @Override
      protected String createQuery() {
        // OR IGNORE makes an insert that breaks a constraint on the table skip the row instead of
        // failing, so a conflicting event leaves the stored row untouched.
        return "INSERT OR IGNORE INTO `native_gps_events` (`eventId`,`sessionFingerprint`,`encryptedPayload`,`state`,`attempts`,`nextAttemptAtMs`,`createdAtMs`,`lastReason`) VALUES (?,?,?,?,?,?,?,?)";
      }

      // Placeholder positions 1 to 8 follow the INSERT column list, and each nullable object field
      // gets an explicit bindNull, so a null payload, state or reason is stored as SQL NULL
      // instead of throwing.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          final NativeGpsQueueEntity entity) {
        if (entity.getEventId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getEventId());
        }
        if (entity.getSessionFingerprint() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getSessionFingerprint());
        }
        if (entity.getEncryptedPayload() == null) {
          statement.bindNull(3);
        } else {
          statement.bindBlob(3, entity.getEncryptedPayload());
        }
        if (entity.getState() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getState());
        }
        // The three numeric fields are bound as 64-bit integers and have no null case.
        statement.bindLong(5, entity.getAttempts());
        statement.bindLong(6, entity.getNextAttemptAtMs());
        statement.bindLong(7, entity.getCreatedAtMs());
        if (entity.getLastReason() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getLastReason());
        }
      }
    };
  }

  @Override
  public Object insert(final NativeGpsQueueEntity entity, final Continuation<? super Long> $completion) {
    // A null entity fails here, before any connection is taken.
    if (entity == null) throw new NullPointerException();
    // The arguments false, true ask for a writable connection and a transaction, the pattern every
    // write method below follows; the id from insertAndReturnId becomes the suspend result.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      return __insertAdapterOfNativeGpsQueueEntity.insertAndReturnId(_connection, entity);
    }, $completion);
  }

  @Override
  public Object claimNext(final long nowMs, final String sessionFingerprint,
      final Continuation<? super NativeGpsQueueEntity> $completion) {
    // Runs the interface's default implementation inside a transaction.
    return DBUtil.performInTransactionSuspending(__db, (_continuation) -> {
      // Every statement the default implementation runs shares this transaction, so its reads and
      // writes commit together, and a failure partway rolls all of them back.
      return NativeGpsQueueDao.super.claimNext(nowMs, sessionFingerprint, _continuation);
    }, $completion);
  }

  @Override
  public Object nextPending(final long nowMs, final String sessionFingerprint,
      final Continuation<? super NativeGpsQueueEntity> $completion) {
    // Picks the oldest due row of one session: only pending rows whose nextAttemptAtMs has passed,
    // ordered by createdAtMs, with eventId breaking ties. Example: with nowMs 10000, a row due at
    // 12000 is skipped even if it is the oldest, while a row due at 10000 qualifies.
    final String _sql = "SELECT * FROM native_gps_events WHERE state = 'pending' AND sessionFingerprint = ? AND nextAttemptAtMs <= ? ORDER BY createdAtMs, eventId LIMIT 1";
    // The arguments true, false give a read-only connection with no transaction, as in every query
    // method here.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null fingerprint is bound as NULL, and because sessionFingerprint = NULL is never true
        // in SQL, the query then finds no row and the method yields null.
        if (sessionFingerprint == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sessionFingerprint);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, nowMs);
        // Column positions are looked up by name because the query uses SELECT *; a missing column
        // throws instead of reading the wrong field.
        final int _columnIndexOfEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eventId");
        final int _columnIndexOfSessionFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionFingerprint");
        final int _columnIndexOfEncryptedPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedPayload");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
        final int _columnIndexOfNextAttemptAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "nextAttemptAtMs");
        final int _columnIndexOfCreatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMs");
        final int _columnIndexOfLastReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastReason");
        final NativeGpsQueueEntity _result;
        // Only one step is taken because LIMIT 1 allows at most one row; an empty result gives
        // null, not an exception.
        if (_stmt.step()) {
          final String _tmpEventId;
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null;
          } else {
            _tmpEventId = _stmt.getText(_columnIndexOfEventId);
          }
          final String _tmpSessionFingerprint;
          if (_stmt.isNull(_columnIndexOfSessionFingerprint)) {
            _tmpSessionFingerprint = null;
          } else {
            _tmpSessionFingerprint = _stmt.getText(_columnIndexOfSessionFingerprint);
          }
          final byte[] _tmpEncryptedPayload;
          if (_stmt.isNull(_columnIndexOfEncryptedPayload)) {
            _tmpEncryptedPayload = null;
          } else {
            _tmpEncryptedPayload = _stmt.getBlob(_columnIndexOfEncryptedPayload);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final int _tmpAttempts;
          // attempts is read as a long and narrowed to int to match the entity constructor.
          _tmpAttempts = (int) (_stmt.getLong(_columnIndexOfAttempts));
          final long _tmpNextAttemptAtMs;
          _tmpNextAttemptAtMs = _stmt.getLong(_columnIndexOfNextAttemptAtMs);
          final long _tmpCreatedAtMs;
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs);
          final String _tmpLastReason;
          if (_stmt.isNull(_columnIndexOfLastReason)) {
            _tmpLastReason = null;
          } else {
            _tmpLastReason = _stmt.getText(_columnIndexOfLastReason);
          }
          _result = new NativeGpsQueueEntity(_tmpEventId,_tmpSessionFingerprint,_tmpEncryptedPayload,_tmpState,_tmpAttempts,_tmpNextAttemptAtMs,_tmpCreatedAtMs,_tmpLastReason);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // The statement is closed in finally, so a failed read or mapping does not leave it open
        // on the borrowed connection.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object activeEvents(
      final Continuation<? super List<NativeGpsQueueEntity>> $completion) {
    // Unlike nextPending, this covers every session and ignores nextAttemptAtMs, so it includes
    // rows that are still waiting for their retry time; the sort order is the same.
    final String _sql = "SELECT * FROM native_gps_events WHERE state IN ('pending', 'in_flight') ORDER BY createdAtMs, eventId";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eventId");
        final int _columnIndexOfSessionFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionFingerprint");
        final int _columnIndexOfEncryptedPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedPayload");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
        final int _columnIndexOfNextAttemptAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "nextAttemptAtMs");
        final int _columnIndexOfCreatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMs");
        final int _columnIndexOfLastReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastReason");
        // With no active rows, the method returns this empty list, never null.
        final List<NativeGpsQueueEntity> _result = new ArrayList<NativeGpsQueueEntity>();
        while (_stmt.step()) {
          final NativeGpsQueueEntity _item;
          final String _tmpEventId;
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null;
          } else {
            _tmpEventId = _stmt.getText(_columnIndexOfEventId);
          }
          final String _tmpSessionFingerprint;
          if (_stmt.isNull(_columnIndexOfSessionFingerprint)) {
            _tmpSessionFingerprint = null;
          } else {
            _tmpSessionFingerprint = _stmt.getText(_columnIndexOfSessionFingerprint);
          }
          final byte[] _tmpEncryptedPayload;
          if (_stmt.isNull(_columnIndexOfEncryptedPayload)) {
            _tmpEncryptedPayload = null;
          } else {
            _tmpEncryptedPayload = _stmt.getBlob(_columnIndexOfEncryptedPayload);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final int _tmpAttempts;
          _tmpAttempts = (int) (_stmt.getLong(_columnIndexOfAttempts));
          final long _tmpNextAttemptAtMs;
          _tmpNextAttemptAtMs = _stmt.getLong(_columnIndexOfNextAttemptAtMs);
          final long _tmpCreatedAtMs;
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs);
          final String _tmpLastReason;
          if (_stmt.isNull(_columnIndexOfLastReason)) {
            _tmpLastReason = null;
          } else {
            _tmpLastReason = _stmt.getText(_columnIndexOfLastReason);
          }
          _item = new NativeGpsQueueEntity(_tmpEventId,_tmpSessionFingerprint,_tmpEncryptedPayload,_tmpState,_tmpAttempts,_tmpNextAttemptAtMs,_tmpCreatedAtMs,_tmpLastReason);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object pendingCount(final Continuation<? super Integer> $completion) {
    // Counts both pending and in_flight rows across all sessions, matching the size activeEvents
    // would return at the same moment.
    final String _sql = "SELECT COUNT(*) FROM native_gps_events WHERE state IN ('pending', 'in_flight')";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Integer _result;
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            // COUNT(*) is read as a long and narrowed to Integer.
            _tmp = (int) (_stmt.getLong(0));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deadLetterCount(final Continuation<? super Integer> $completion) {
    // Counts dead_letter rows of every session; such rows stay in the table, because in this DAO
    // only complete and clear delete rows.
    final String _sql = "SELECT COUNT(*) FROM native_gps_events WHERE state = 'dead_letter'";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Integer _result;
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(0));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object find(final String eventId, final Continuation<? super NativeGpsQueueEntity> $completion) {
    // Looks the event up in any state, dead_letter included; no match, or a null eventId, gives
    // null.
    final String _sql = "SELECT * FROM native_gps_events WHERE eventId = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (eventId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, eventId);
        }
        final int _columnIndexOfEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eventId");
        final int _columnIndexOfSessionFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionFingerprint");
        final int _columnIndexOfEncryptedPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedPayload");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
        final int _columnIndexOfNextAttemptAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "nextAttemptAtMs");
        final int _columnIndexOfCreatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMs");
        final int _columnIndexOfLastReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastReason");
        final NativeGpsQueueEntity _result;
        // A single step reads only the first matching row.
        if (_stmt.step()) {
          final String _tmpEventId;
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null;
          } else {
            _tmpEventId = _stmt.getText(_columnIndexOfEventId);
          }
          final String _tmpSessionFingerprint;
          if (_stmt.isNull(_columnIndexOfSessionFingerprint)) {
            _tmpSessionFingerprint = null;
          } else {
            _tmpSessionFingerprint = _stmt.getText(_columnIndexOfSessionFingerprint);
          }
          final byte[] _tmpEncryptedPayload;
          if (_stmt.isNull(_columnIndexOfEncryptedPayload)) {
            _tmpEncryptedPayload = null;
          } else {
            _tmpEncryptedPayload = _stmt.getBlob(_columnIndexOfEncryptedPayload);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final int _tmpAttempts;
          _tmpAttempts = (int) (_stmt.getLong(_columnIndexOfAttempts));
          final long _tmpNextAttemptAtMs;
          _tmpNextAttemptAtMs = _stmt.getLong(_columnIndexOfNextAttemptAtMs);
          final long _tmpCreatedAtMs;
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs);
          final String _tmpLastReason;
          if (_stmt.isNull(_columnIndexOfLastReason)) {
            _tmpLastReason = null;
          } else {
            _tmpLastReason = _stmt.getText(_columnIndexOfLastReason);
          }
          _result = new NativeGpsQueueEntity(_tmpEventId,_tmpSessionFingerprint,_tmpEncryptedPayload,_tmpState,_tmpAttempts,_tmpNextAttemptAtMs,_tmpCreatedAtMs,_tmpLastReason);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object markInFlight(final String eventId, final Continuation<? super Integer> $completion) {
    // The state = 'pending' guard makes the claim conditional: a row that is already in_flight,
    // dead-lettered or absent is left alone and the method returns 0, so the caller can tell it
    // did not get the row.
    final String _sql = "UPDATE native_gps_events SET state = 'in_flight' WHERE eventId = ? AND state = 'pending'";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (eventId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, eventId);
        }
        _stmt.step();
        // Returns the number of rows the UPDATE changed, read on the same connection inside the
        // transaction.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object recoverInFlight(final String sessionFingerprint, final long nowMs,
      final Continuation<? super Integer> $completion) {
    // Puts every in_flight row of one session back to pending, counts this as an attempt and makes
    // the row due at nowMs. Example: an in_flight row with attempts 2 becomes pending with
    // attempts 3 and lastReason process_restart_recovery, and nextPending with the same or a later
    // nowMs can return it.
    final String _sql = "UPDATE native_gps_events SET state = 'pending', attempts = attempts + 1, nextAttemptAtMs = ?, lastReason = 'process_restart_recovery' WHERE state = 'in_flight' AND sessionFingerprint = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // nowMs is bound first and the fingerprint second, following the placeholder order in the
        // SQL, which is the reverse of this method's parameter order.
        _stmt.bindLong(_argIndex, nowMs);
        _argIndex = 2;
        if (sessionFingerprint == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sessionFingerprint);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object complete(final String eventId, final Continuation<? super Integer> $completion) {
    // Deletes the row only while it is in_flight, so an event that was recovered, retried or
    // dead-lettered in the meantime is kept, and the method returns 0.
    final String _sql = "DELETE FROM native_gps_events WHERE eventId = ? AND state = 'in_flight'";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (eventId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, eventId);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object retry(final String eventId, final long nextAttemptAtMs, final String reason,
      final Continuation<? super Integer> $completion) {
    // Sends an in_flight row back to pending, raises attempts by one and sets a new due time.
    // Example: a row with attempts 0, retried with nextAttemptAtMs 15000, is skipped by
    // nextPending at nowMs 14999 and returned at 15000, now with attempts 1 and lastReason set to
    // reason.
    final String _sql = "UPDATE native_gps_events SET state = 'pending', attempts = attempts + 1, nextAttemptAtMs = ?, lastReason = ? WHERE eventId = ? AND state = 'in_flight'";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The binding order is due time, reason, eventId, following the placeholders rather than
        // the parameter list.
        _stmt.bindLong(_argIndex, nextAttemptAtMs);
        _argIndex = 2;
        if (reason == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, reason);
        }
        _argIndex = 3;
        if (eventId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, eventId);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deadLetter(final String eventId, final String reason,
      final Continuation<? super Integer> $completion) {
    // Parks an in_flight row as dead_letter and counts the attempt, leaving nextAttemptAtMs
    // unchanged; after this, nextPending, activeEvents and pendingCount no longer see the row, but
    // deadLetterCount counts it.
    final String _sql = "UPDATE native_gps_events SET state = 'dead_letter', attempts = attempts + 1, lastReason = ? WHERE eventId = ? AND state = 'in_flight'";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (reason == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, reason);
        }
        _argIndex = 2;
        if (eventId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, eventId);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object quarantine(final String eventId, final String reason,
      final Continuation<? super Integer> $completion) {
    // Differs from deadLetter only in also accepting pending rows, so an event can be parked
    // without being claimed first; a row that is already dead_letter, or is missing, gives 0.
    final String _sql = "UPDATE native_gps_events SET state = 'dead_letter', attempts = attempts + 1, lastReason = ? WHERE eventId = ? AND state IN ('pending', 'in_flight')";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (reason == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, reason);
        }
        _argIndex = 2;
        if (eventId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, eventId);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deadLetterAllActive(final String sessionFingerprint, final String reason,
      final Continuation<? super Integer> $completion) {
    // Dead-letters every pending and in_flight row of one session in a single statement and
    // returns how many changed; rows of other sessions and rows already dead_letter stay as they
    // are, and a null fingerprint matches no row.
    final String _sql = "UPDATE native_gps_events SET state = 'dead_letter', attempts = attempts + 1, lastReason = ? WHERE state IN ('pending', 'in_flight') AND sessionFingerprint = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (reason == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, reason);
        }
        _argIndex = 2;
        if (sessionFingerprint == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sessionFingerprint);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object clear(final Continuation<? super Unit> $completion) {
    // Removes every row in any state and any session, dead_letter rows included, and returns no
    // row count.
    final String _sql = "DELETE FROM native_gps_events";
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
    // The list is empty because every column maps directly to a text, blob or integer value, so no
    // type converter is needed.
    return Collections.emptyList();
  }
}
