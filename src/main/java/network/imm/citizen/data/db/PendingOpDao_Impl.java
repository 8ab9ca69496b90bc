/*
 * Reads and writes the pending_ops outbox for suspending callers: each method wraps its SQL in a
 * Callable that CoroutinesRoom runs away from the caller, with writes done inside a transaction.
 * Rows enter through insert and are read back oldest first by pendingOrdered. They leave the
 * PENDING set either by delete or by markFailed, which sets state to FAILED, and bumpAttempts
 * counts retries in between. pendingCount is a Flow that recounts PENDING rows after any write to
 * the table, so every write method here feeds it. The insertion adapter and the shared UPDATE
 * statement are built once in the constructor and reused on every call.
 */
package network.imm.citizen.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.lang.Integer;
import java.lang.StringBuilder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Data access for the pending_ops outbox; only failureReason may be null.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PendingOpDao_Impl implements PendingOpDao {
  // The database that every statement and transaction in this class runs against; its invalidation
  // tracker also drives the pendingCount Flow.
  private final RoomDatabase db;

  // Binds all seven columns of a PendingOpEntity in the order of the INSERT's column list; only
  // insert uses it.
  private final EntityInsertionAdapter<PendingOpEntity> __insertionAdapterOfPendingOpEntity;

  // Compiled once and lent out per call through acquire and release, so concurrent markFailed
  // calls do not share one bound statement.
  private final SharedSQLiteStatement __preparedStmtOfMarkFailed;

  public PendingOpDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfPendingOpEntity = new EntityInsertionAdapter<PendingOpEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT: a second insert with the same opId throws and leaves the queued op as it was.
        return "INSERT OR ABORT INTO `pending_ops` (`opId`,`type`,`payloadJson`,`createdAtMs`,`attempts`,`state`,`failureReason`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PendingOpEntity entity) {
        // Positions 1 to 7 follow the column list in createQuery, and reordering either side alone
        // would write values into the wrong columns.
        statement.bindString(1, entity.getOpId());
        statement.bindString(2, entity.getType());
        statement.bindString(3, entity.getPayloadJson());
        statement.bindLong(4, entity.getCreatedAtMs());
        statement.bindLong(5, entity.getAttempts());
        statement.bindString(6, entity.getState());
        // failureReason is the one nullable column, so a queued op with no reason yet stores SQL
        // NULL instead of a string.
        if (entity.getFailureReason() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getFailureReason());
        }
      }
    };
    this.__preparedStmtOfMarkFailed = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE pending_ops SET state = 'FAILED', failureReason = ? WHERE opId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final PendingOpEntity op, final Continuation<? super Unit> $completion) {
    // The explicit begin, success and end below make the insert and its commit one unit, so a
    // constraint failure rolls the transaction back and the exception reaches the suspended
    // caller.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __insertionAdapterOfPendingOpEntity.insert(op);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object markFailed(final String opId, final String reason,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The borrowed statement goes back through release in the outer finally, even when the
        // update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkFailed.acquire();
        // Bound in the order the placeholders appear: reason, then opId.
        int _argIndex = 1;
        _stmt.bindString(_argIndex, reason);
        _argIndex = 2;
        _stmt.bindString(_argIndex, opId);
        try {
          db.beginTransaction();
          try {
            // Setting state to FAILED takes the row out of both pendingOrdered and pendingCount,
            // since they select only state = 'PENDING'. An unknown opId matches no row and changes
            // nothing, and a second call on the same op overwrites the earlier reason.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkFailed.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object pendingOrdered(final Continuation<? super List<PendingOpEntity>> $completion) {
    // Only PENDING rows are returned, oldest createdAtMs first, so ops are replayed in the order
    // they were queued; FAILED rows stay in the table but never come back here. Rows with equal
    // createdAtMs have no defined order between them.
    final String _sql = "SELECT * FROM pending_ops WHERE state = 'PENDING' ORDER BY createdAtMs ASC";
    // The query takes no bind arguments, and this pooled instance is released in the finally below
    // once this single read ends.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The cancellation signal lets a cancelled coroutine stop the query while it runs.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<PendingOpEntity>>() {
      @Override
      @NonNull
      public List<PendingOpEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns are found by name rather than position, so a missing column fails here with an
          // exception instead of reading the wrong field.
          final int _cursorIndexOfOpId = CursorUtil.getColumnIndexOrThrow(_cursor, "opId");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfFailureReason = CursorUtil.getColumnIndexOrThrow(_cursor, "failureReason");
          // Sized to the row count; with no pending rows the loop never runs and an empty list is
          // returned, never null.
          final List<PendingOpEntity> _result = new ArrayList<PendingOpEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PendingOpEntity _item;
            final String _tmpOpId;
            _tmpOpId = _cursor.getString(_cursorIndexOfOpId);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final String _tmpPayloadJson;
            _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final String _tmpFailureReason;
            // Mirrors the bindNull in insert, turning a stored NULL back into a null reason.
            if (_cursor.isNull(_cursorIndexOfFailureReason)) {
              _tmpFailureReason = null;
            } else {
              _tmpFailureReason = _cursor.getString(_cursorIndexOfFailureReason);
            }
            _item = new PendingOpEntity(_tmpOpId,_tmpType,_tmpPayloadJson,_tmpCreatedAtMs,_tmpAttempts,_tmpState,_tmpFailureReason);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the query released even if building an entity throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final List<String> opIds, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The IN list gets one placeholder per id, so the statement is built for each call.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM pending_ops WHERE opId IN (");
        final int _inputSize = opIds.size();
        // For three ids this appends ?,?,? and gives DELETE FROM pending_ops WHERE opId IN
        // (?,?,?), bound at positions 1, 2 and 3 by the loop below. An empty list gives IN (),
        // which SQLite accepts and which matches no row.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = db.compileStatement(_sql);
        int _argIndex = 1;
        for (String _item : opIds) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        db.beginTransaction();
        try {
          // Ids not in the table are ignored, and a repeated id just names the same row twice.
          _stmt.executeUpdateDelete();
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object bumpAttempts(final List<String> opIds, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // The increment happens in SQL, so each named row goes up by exactly one without a read
        // first; for ids [a, a] the row a still matches the WHERE once and gains only 1.
        _stringBuilder.append("UPDATE pending_ops SET attempts = attempts + 1 WHERE opId IN (");
        final int _inputSize = opIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = db.compileStatement(_sql);
        int _argIndex = 1;
        for (String _item : opIds) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        db.beginTransaction();
        try {
          // Attempts change but state does not, so bumped rows stay PENDING and are still returned
          // by pendingOrdered.
          _stmt.executeUpdateDelete();
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<Integer> pendingCount() {
    // Only PENDING rows are counted, so a row drops out of the count as soon as markFailed or
    // delete commits.
    final String _sql = "SELECT COUNT(*) FROM pending_ops WHERE state = 'PENDING'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-runs whenever pending_ops changes: inserts, deletes, attempt bumps and failures.
    return CoroutinesRoom.createFlow(db, false, new String[] {"pending_ops"}, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          // An aggregate query yields one row, so the 0 branch is only a fallback for an empty
          // cursor.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Each invalidation runs the query again, so it cannot be released after one read; it goes
      // back to the pool only when this Callable is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Empty because every column maps straight to a String, long or int; VaxWinDb_Impl collects this
  // list in getRequiredTypeConverters.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
