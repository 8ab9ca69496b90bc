/*
 * Reads and writes the course_cache table through a RoomDatabase. upsert stores one
 * CourseCacheEntity inside a write transaction. course and coursesFor return Flows that run their
 * query again whenever course_cache changes. The insertion adapter built in the constructor holds
 * the INSERT OR REPLACE statement and its column binding, and both reads map the same five columns
 * back into CourseCacheEntity in the constructor's argument order. Each Flow keeps its pooled
 * query for as long as it lives and releases it only when its callable is finalized.
 */
package network.imm.citizen.data.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CourseDao_Impl implements CourseDao {
  // The insertion adapter and every query share this one database, so all reads and writes in this
  // class go through it.
  private final RoomDatabase db;

  // Built once in the constructor and reused by every upsert call.
  private final EntityInsertionAdapter<CourseCacheEntity> __insertionAdapterOfCourseCacheEntity;

  public CourseDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfCourseCacheEntity = new EntityInsertionAdapter<CourseCacheEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes a row that collides with an existing one on the table's key overwrite
        // it instead of failing, so upsert serves both new and refreshed courses.
        return "INSERT OR REPLACE INTO `course_cache` (`courseId`,`beneficiaryId`,`responseJson`,`asOf`,`fetchedAtMs`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CourseCacheEntity entity) {
        // Placeholder positions 1 to 5 follow the column list in createQuery, so reordering one
        // without the other stores values in the wrong columns. The four string fields are bound
        // with bindString and have no null branch.
        statement.bindString(1, entity.getCourseId());
        statement.bindString(2, entity.getBeneficiaryId());
        statement.bindString(3, entity.getResponseJson());
        statement.bindString(4, entity.getAsOf());
        statement.bindLong(5, entity.getFetchedAtMs());
      }
    };
  }

  @Override
  public Object upsert(final CourseCacheEntity course, final Continuation<? super Unit> $completion) {
    // The true flag marks the callable as transactional, so Room runs it on its transaction
    // executor, and the suspend call completes once the callable returns.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __insertionAdapterOfCourseCacheEntity.insert(course);
          // Without this mark the endTransaction in finally rolls the insert back, which is also
          // what happens when insert throws.
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<CourseCacheEntity> course(final String courseId) {
    // Only the first matching row is read below, so if several rows share a courseId the Flow
    // shows just one of them.
    final String _sql = "SELECT * FROM course_cache WHERE courseId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, courseId);
    // Watching course_cache means any write to that table, including an upsert of a different
    // course, runs the query again and emits again.
    return CoroutinesRoom.createFlow(db, false, new String[] {"course_cache"}, new Callable<CourseCacheEntity>() {
      @Override
      @Nullable
      public CourseCacheEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column indexes are looked up by name on each run, and a missing column throws instead
          // of reading a different one.
          final int _cursorIndexOfCourseId = CursorUtil.getColumnIndexOrThrow(_cursor, "courseId");
          final int _cursorIndexOfBeneficiaryId = CursorUtil.getColumnIndexOrThrow(_cursor, "beneficiaryId");
          final int _cursorIndexOfResponseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "responseJson");
          final int _cursorIndexOfAsOf = CursorUtil.getColumnIndexOrThrow(_cursor, "asOf");
          final int _cursorIndexOfFetchedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "fetchedAtMs");
          final CourseCacheEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpCourseId;
            _tmpCourseId = _cursor.getString(_cursorIndexOfCourseId);
            final String _tmpBeneficiaryId;
            _tmpBeneficiaryId = _cursor.getString(_cursorIndexOfBeneficiaryId);
            final String _tmpResponseJson;
            _tmpResponseJson = _cursor.getString(_cursorIndexOfResponseJson);
            final String _tmpAsOf;
            _tmpAsOf = _cursor.getString(_cursorIndexOfAsOf);
            final long _tmpFetchedAtMs;
            _tmpFetchedAtMs = _cursor.getLong(_cursorIndexOfFetchedAtMs);
            _result = new CourseCacheEntity(_tmpCourseId,_tmpBeneficiaryId,_tmpResponseJson,_tmpAsOf,_tmpFetchedAtMs);
          } else {
            // When no row matches, the Flow emits null rather than failing, so collectors must
            // handle null.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The same query object is reused on every re-run, so it goes back to the pool only once
      // this callable is finalized, not after each call.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<CourseCacheEntity>> coursesFor(final String beneficiaryId) {
    // Rows come out with the newest fetch first: fetchedAtMs 2000 comes before 1000.
    final String _sql = "SELECT * FROM course_cache WHERE beneficiaryId = ? ORDER BY fetchedAtMs DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, beneficiaryId);
    return CoroutinesRoom.createFlow(db, false, new String[] {"course_cache"}, new Callable<List<CourseCacheEntity>>() {
      @Override
      @NonNull
      public List<CourseCacheEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfCourseId = CursorUtil.getColumnIndexOrThrow(_cursor, "courseId");
          final int _cursorIndexOfBeneficiaryId = CursorUtil.getColumnIndexOrThrow(_cursor, "beneficiaryId");
          final int _cursorIndexOfResponseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "responseJson");
          final int _cursorIndexOfAsOf = CursorUtil.getColumnIndexOrThrow(_cursor, "asOf");
          final int _cursorIndexOfFetchedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "fetchedAtMs");
          // The list is pre-sized to the row count. An unknown beneficiaryId gives an empty list,
          // never null.
          final List<CourseCacheEntity> _result = new ArrayList<CourseCacheEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CourseCacheEntity _item;
            final String _tmpCourseId;
            _tmpCourseId = _cursor.getString(_cursorIndexOfCourseId);
            final String _tmpBeneficiaryId;
            _tmpBeneficiaryId = _cursor.getString(_cursorIndexOfBeneficiaryId);
            final String _tmpResponseJson;
            _tmpResponseJson = _cursor.getString(_cursorIndexOfResponseJson);
            final String _tmpAsOf;
            _tmpAsOf = _cursor.getString(_cursorIndexOfAsOf);
            final long _tmpFetchedAtMs;
            _tmpFetchedAtMs = _cursor.getLong(_cursorIndexOfFetchedAtMs);
            _item = new CourseCacheEntity(_tmpCourseId,_tmpBeneficiaryId,_tmpResponseJson,_tmpAsOf,_tmpFetchedAtMs);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns an empty list because every column maps to a String or long without a type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
