/*
 * Stores string values under string keys in kv_store. put writes one entry inside a transaction.
 * watch returns a Flow of the current value for a key, and get reads that value once as a suspend
 * call. Both reads run the same single-column query and return null for a key with no row.
 */
package network.imm.citizen.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Key-value storage over the kv_store table; both k and v are bound as non-null strings.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class KvDao_Impl implements KvDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<KvEntity> __insertionAdapterOfKvEntity;

  public KvDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfKvEntity = new EntityInsertionAdapter<KvEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // A put whose row collides with an existing one on the table's key replaces it, so put
        // serves as both insert and update.
        return "INSERT OR REPLACE INTO `kv_store` (`k`,`v`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final KvEntity entity) {
        // Position 1 is k and position 2 is v, matching the column list in createQuery.
        statement.bindString(1, entity.getK());
        statement.bindString(2, entity.getV());
      }
    };
  }

  @Override
  public Object put(final KvEntity entry, final Continuation<? super Unit> $completion) {
    // Runs as a transactional write, and a failed insert rolls back in the finally below. watch
    // collectors re-query only after the commit.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __insertionAdapterOfKvEntity.insert(entry);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<String> watch(final String key) {
    final String _sql = "SELECT v FROM kv_store WHERE k = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, key);
    // Emits again after any write to kv_store, even for a different key, so collectors may receive
    // repeated values.
    return CoroutinesRoom.createFlow(db, false, new String[] {"kv_store"}, new Callable<String>() {
      @Override
      @Nullable
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final String _result;
          // A missing key and a stored NULL both give null, so callers cannot tell them apart.
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query runs again on every kv_store change, so it is released only when this callable
        // is finalized and never after a single run.
        _statement.release();
      }
    });
  }

  @Override
  public Object get(final String key, final Continuation<? super String> $completion) {
    final String _sql = "SELECT v FROM kv_store WHERE k = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, key);
    // The signal lets Room cancel the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag runs this as a plain read outside a transaction.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<String>() {
      @Override
      @Nullable
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // This is a one-shot read, so unlike watch the query goes back to the pool as soon as
          // the cursor closes.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because both columns are plain strings that need no type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
