/*
 * Stores the task cards shown to the user and streams the ones still open. insert adds a card or
 * fully overwrites one with the same taskId, and resolve stamps its resolvedAtMs. openTasks is a
 * Flow that re-reads every card whose resolvedAtMs is NULL, newest first, after each write to
 * tasks. The insertion adapter and the shared UPDATE statement are built once in the constructor
 * and reused on every call.
 */
package network.imm.citizen.data.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.lang.Long;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Data access for the tasks table; a null resolvedAtMs marks a card as open.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TaskDao_Impl implements TaskDao {
  // The database that all three methods use; its invalidation tracker is what makes openTasks emit
  // again.
  private final RoomDatabase db;

  private final EntityInsertionAdapter<TaskCardEntity> __insertionAdapterOfTaskCardEntity;

  // Reused by every resolve call through acquire and release.
  private final SharedSQLiteStatement __preparedStmtOfResolve;

  public TaskDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfTaskCardEntity = new EntityInsertionAdapter<TaskCardEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE swaps the whole row on a repeated taskId, so inserting a card with a null
        // resolvedAtMs over a resolved one reopens it, and its createdAtMs becomes the new value.
        return "INSERT OR REPLACE INTO `tasks` (`taskId`,`kind`,`severity`,`relatedEventId`,`detail`,`createdAtMs`,`resolvedAtMs`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TaskCardEntity entity) {
        statement.bindString(1, entity.getTaskId());
        statement.bindString(2, entity.getKind());
        statement.bindString(3, entity.getSeverity());
        // relatedEventId, detail and resolvedAtMs are the nullable columns, so each gets bindNull
        // instead of a value when absent.
        if (entity.getRelatedEventId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getRelatedEventId());
        }
        if (entity.getDetail() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getDetail());
        }
        statement.bindLong(6, entity.getCreatedAtMs());
        // A null resolvedAtMs stores SQL NULL, which openTasks treats as open; binding any number,
        // even 0, would count as resolved.
        if (entity.getResolvedAtMs() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getResolvedAtMs());
        }
      }
    };
    this.__preparedStmtOfResolve = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE tasks SET resolvedAtMs = ? WHERE taskId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final TaskCardEntity task, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __insertionAdapterOfTaskCardEntity.insert(task);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object resolve(final String taskId, final long atMs,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The borrowed statement is released in the outer finally whether or not the update
        // succeeds.
        final SupportSQLiteStatement _stmt = __preparedStmtOfResolve.acquire();
        int _argIndex = 1;
        // resolvedAtMs is placeholder 1 and taskId is placeholder 2, matching their order in the
        // UPDATE.
        _stmt.bindLong(_argIndex, atMs);
        _argIndex = 2;
        _stmt.bindString(_argIndex, taskId);
        try {
          db.beginTransaction();
          try {
            // An unknown taskId updates no row, and resolving again overwrites the earlier time.
            // Either way the row stays in the table and only leaves openTasks.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfResolve.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<TaskCardEntity>> openTasks() {
    // Open cards only, with the newest createdAtMs first.
    final String _sql = "SELECT * FROM tasks WHERE resolvedAtMs IS NULL ORDER BY createdAtMs DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-runs whenever tasks changes, so a resolved card drops out and a raised one appears.
    return CoroutinesRoom.createFlow(db, false, new String[] {"tasks"}, new Callable<List<TaskCardEntity>>() {
      @Override
      @NonNull
      public List<TaskCardEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "severity");
          final int _cursorIndexOfRelatedEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedEventId");
          final int _cursorIndexOfDetail = CursorUtil.getColumnIndexOrThrow(_cursor, "detail");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          final int _cursorIndexOfResolvedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "resolvedAtMs");
          // With no open cards the Flow emits an empty list, not null.
          final List<TaskCardEntity> _result = new ArrayList<TaskCardEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TaskCardEntity _item;
            final String _tmpTaskId;
            _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpSeverity;
            _tmpSeverity = _cursor.getString(_cursorIndexOfSeverity);
            final String _tmpRelatedEventId;
            if (_cursor.isNull(_cursorIndexOfRelatedEventId)) {
              _tmpRelatedEventId = null;
            } else {
              _tmpRelatedEventId = _cursor.getString(_cursorIndexOfRelatedEventId);
            }
            final String _tmpDetail;
            if (_cursor.isNull(_cursorIndexOfDetail)) {
              _tmpDetail = null;
            } else {
              _tmpDetail = _cursor.getString(_cursorIndexOfDetail);
            }
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            final Long _tmpResolvedAtMs;
            // Checked with isNull so a stored NULL stays null instead of being read as a number.
            // Under this query's WHERE the column is always NULL, so every card built here has a
            // null resolvedAtMs.
            if (_cursor.isNull(_cursorIndexOfResolvedAtMs)) {
              _tmpResolvedAtMs = null;
            } else {
              _tmpResolvedAtMs = _cursor.getLong(_cursorIndexOfResolvedAtMs);
            }
            _item = new TaskCardEntity(_tmpTaskId,_tmpKind,_tmpSeverity,_tmpRelatedEventId,_tmpDetail,_tmpCreatedAtMs,_tmpResolvedAtMs);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released only once this Callable is collected, because the Flow may
      // run it again after any later write to tasks.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // No type converters are needed, since every column is a String, a long or a nullable Long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
