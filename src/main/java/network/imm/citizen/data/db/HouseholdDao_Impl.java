/*
 * Stores household members as rows in household_member and clears them in two groups. deleteSynced
 * removes every row without a pending operation, and deletePending removes the rows of one
 * operation. replaceSynced runs the interface's default replaceSynced inside a single transaction,
 * and insertAll writes a whole list through the INSERT OR REPLACE adapter in one transaction.
 * members streams the whole table in display order and emits again after each of these writes,
 * because they all touch the same table. The two delete statements are SharedSQLiteStatement
 * objects built once and borrowed on each call, so each call must release what it acquires.
 */
package network.imm.citizen.data.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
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

/**
 * Data access for household_member; a null pendingOpId marks a row as synced, a non-null one ties
 * it to a pending operation.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class HouseholdDao_Impl implements HouseholdDao {
  private final RoomDatabase db;

  // Built once and reused by insertAll for every row in the list.
  private final EntityInsertionAdapter<HouseholdMemberEntity> __insertionAdapterOfHouseholdMemberEntity;

  // Reused across deleteSynced calls. acquire hands out the cached statement and release returns
  // it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteSynced;

  private final SharedSQLiteStatement __preparedStmtOfDeletePending;

  public HouseholdDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfHouseholdMemberEntity = new EntityInsertionAdapter<HouseholdMemberEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE lets a member whose row collides on the table's key overwrite the stored one
        // instead of aborting the whole batch.
        return "INSERT OR REPLACE INTO `household_member` (`beneficiaryId`,`fullName`,`memberJson`,`position`,`pendingOpId`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final HouseholdMemberEntity entity) {
        // Positions 1 to 5 must follow the column order in createQuery. position is bound as a
        // long from the entity's int.
        statement.bindString(1, entity.getBeneficiaryId());
        statement.bindString(2, entity.getFullName());
        statement.bindString(3, entity.getMemberJson());
        statement.bindLong(4, entity.getPosition());
        // pendingOpId is the only field with a null branch, so it alone gets bindNull. A null here
        // is what deleteSynced later matches as synced.
        if (entity.getPendingOpId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPendingOpId());
        }
      }
    };
    this.__preparedStmtOfDeleteSynced = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        // IS NULL is required here, because pendingOpId = NULL would match no rows in SQL.
        final String _query = "DELETE FROM household_member WHERE pendingOpId IS NULL";
        return _query;
      }
    };
    this.__preparedStmtOfDeletePending = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        // Rows whose pendingOpId is NULL never satisfy =, so deletePending cannot remove synced
        // rows.
        final String _query = "DELETE FROM household_member WHERE pendingOpId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertAll(final List<HouseholdMemberEntity> members,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // The whole list is inserted inside one transaction, so if any row throws, the rollback
          // leaves none of them written. An empty list commits with no change.
          __insertionAdapterOfHouseholdMemberEntity.insert(members);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object replaceSynced(final List<HouseholdMemberEntity> members,
      final Continuation<? super Unit> $completion) {
    // withTransaction runs the interface's default replaceSynced on this instance, so every DAO
    // call it makes shares one transaction and either all commit or all roll back. Observers of
    // members see only the final state.
    return RoomDatabaseKt.withTransaction(db, (__cont) -> HouseholdDao.DefaultImpls.replaceSynced(HouseholdDao_Impl.this, members, __cont), $completion);
  }

  @Override
  public Object deleteSynced(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired before the transaction and released in the outer finally, so
        // it goes back even when the delete or the commit throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSynced.acquire();
        try {
          db.beginTransaction();
          try {
            // Deletes every synced row in one statement. With no synced rows it changes nothing
            // and still commits.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteSynced.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deletePending(final String opId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePending.acquire();
        int _argIndex = 1;
        // The argument is bound again on each call because the shared statement can still hold the
        // previous call's opId.
        _stmt.bindString(_argIndex, opId);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeletePending.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<HouseholdMemberEntity>> members() {
    // position sorts first and fullName breaks ties: (1, "c"), (0, "z"), (1, "a") come out as (0,
    // "z"), (1, "a"), (1, "c").
    final String _sql = "SELECT * FROM household_member ORDER BY position, fullName";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-runs whenever household_member changes, including after deleteSynced, deletePending and
    // replaceSynced.
    return CoroutinesRoom.createFlow(db, false, new String[] {"household_member"}, new Callable<List<HouseholdMemberEntity>>() {
      @Override
      @NonNull
      public List<HouseholdMemberEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfBeneficiaryId = CursorUtil.getColumnIndexOrThrow(_cursor, "beneficiaryId");
          final int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "fullName");
          final int _cursorIndexOfMemberJson = CursorUtil.getColumnIndexOrThrow(_cursor, "memberJson");
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          final int _cursorIndexOfPendingOpId = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingOpId");
          // An empty table gives an empty list, not null.
          final List<HouseholdMemberEntity> _result = new ArrayList<HouseholdMemberEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final HouseholdMemberEntity _item;
            final String _tmpBeneficiaryId;
            _tmpBeneficiaryId = _cursor.getString(_cursorIndexOfBeneficiaryId);
            final String _tmpFullName;
            _tmpFullName = _cursor.getString(_cursorIndexOfFullName);
            final String _tmpMemberJson;
            _tmpMemberJson = _cursor.getString(_cursorIndexOfMemberJson);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            final String _tmpPendingOpId;
            // The isNull check comes before getString, so a synced row comes back with a Java null
            // pendingOpId, matching how bind wrote it.
            if (_cursor.isNull(_cursorIndexOfPendingOpId)) {
              _tmpPendingOpId = null;
            } else {
              _tmpPendingOpId = _cursor.getString(_cursorIndexOfPendingOpId);
            }
            _item = new HouseholdMemberEntity(_tmpBeneficiaryId,_tmpFullName,_tmpMemberJson,_tmpPosition,_tmpPendingOpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query runs again on every change to household_member, so it is released only when this
      // callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns an empty list because every column maps to a String or int without a type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
