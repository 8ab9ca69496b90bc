/*
 * Builds the SQLite schema for five tables at version 1, checks an existing file against it on
 * open, and hands out one DAO instance per table. createOpenHelper wires a RoomOpenHelper delegate
 * whose createAllTables, onValidateSchema and the identity hash passed beside it must all describe
 * the same schema, so changing an entity means changing all three together.
 * createInvalidationTracker registers the same five tables, which lets the Flow queries in the
 * DAOs run again after writes. Each DAO getter creates its instance on first use and returns that
 * same instance afterwards.
 */
package network.imm.citizen.data.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.lang.Class;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The {@link VaxWinDb} that Room.databaseBuilder finds by name. Each table is created under the name
 * its DAO's SQL uses: household_member, course_cache, pending_ops, kv_store and tasks.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class VaxWinDb_Impl extends VaxWinDb {
  // Each DAO field starts null and is set at most once by its getter; volatile makes an instance
  // written inside the lock visible to threads that read it without locking.
  private volatile HouseholdDao _householdDao;

  private volatile CourseDao _courseDao;

  private volatile PendingOpDao _pendingOpDao;

  private volatile KvDao _kvDao;

  private volatile TaskDao _taskDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // RoomOpenHelper calls the delegate's hooks as the file is created, opened or migrated; the 1
    // passed here is the schema version.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Column order, types and constraints here must match the TableInfo built in
        // onValidateSchema, or validation reports the table as changed.
        db.execSQL("CREATE TABLE IF NOT EXISTS `household_member` (`beneficiaryId` TEXT NOT NULL, `fullName` TEXT NOT NULL, `memberJson` TEXT NOT NULL, `position` INTEGER NOT NULL, `pendingOpId` TEXT, PRIMARY KEY(`beneficiaryId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `course_cache` (`courseId` TEXT NOT NULL, `beneficiaryId` TEXT NOT NULL, `responseJson` TEXT NOT NULL, `asOf` TEXT NOT NULL, `fetchedAtMs` INTEGER NOT NULL, PRIMARY KEY(`courseId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `pending_ops` (`opId` TEXT NOT NULL, `type` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `state` TEXT NOT NULL, `failureReason` TEXT, PRIMARY KEY(`opId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `kv_store` (`k` TEXT NOT NULL, `v` TEXT NOT NULL, PRIMARY KEY(`k`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `tasks` (`taskId` TEXT NOT NULL, `kind` TEXT NOT NULL, `severity` TEXT NOT NULL, `relatedEventId` TEXT, `detail` TEXT, `createdAtMs` INTEGER NOT NULL, `resolvedAtMs` INTEGER, PRIMARY KEY(`taskId`))");
        // room_master_table holds the schema hash; the string inserted here is the same one passed
        // to RoomOpenHelper below, and the two must stay equal or the file is not accepted on
        // open.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6923df9b530cd5360e0bb3a9818d2fe8')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Used for a destructive migration: all five tables and their rows are dropped, and then
        // each registered callback's onDestructiveMigration is told, with the null check covering
        // a database built without callbacks.
        db.execSQL("DROP TABLE IF EXISTS `household_member`");
        db.execSQL("DROP TABLE IF EXISTS `course_cache`");
        db.execSQL("DROP TABLE IF EXISTS `pending_ops`");
        db.execSQL("DROP TABLE IF EXISTS `kv_store`");
        db.execSQL("DROP TABLE IF EXISTS `tasks`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs after createAllTables on a fresh file, so a callback that seeds rows finds every
        // table in place.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set before the tracker and the callbacks run, so they all work on this open
        // connection.
        mDatabase = db;
        // Installs the triggers that record writes per table, so Flow queries emit again.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Each Column takes the name, SQL type, NOT NULL flag, primary-key position and default;
        // beneficiaryId with true and 1 is NOT NULL and the first primary-key column, while 0
        // marks a column outside the key.
        final HashMap<String, TableInfo.Column> _columnsHouseholdMember = new HashMap<String, TableInfo.Column>(5);
        _columnsHouseholdMember.put("beneficiaryId", new TableInfo.Column("beneficiaryId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHouseholdMember.put("fullName", new TableInfo.Column("fullName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHouseholdMember.put("memberJson", new TableInfo.Column("memberJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHouseholdMember.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // pendingOpId is the one nullable column of household_member, matching its missing NOT
        // NULL in createAllTables.
        _columnsHouseholdMember.put("pendingOpId", new TableInfo.Column("pendingOpId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoHouseholdMember = new TableInfo("household_member", _columnsHouseholdMember, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        // TableInfo.read reads the live table's columns, foreign keys and indices, so equals
        // compares the whole shape and not just the column names.
        final TableInfo _existingHouseholdMember = TableInfo.read(db, "household_member");
        // Tables are checked in order and the first mismatch returns at once, leaving later tables
        // unchecked; the message carries both the expected and the found shape. An invalid result
        // makes Room refuse to open the database.
        if (!_infoHouseholdMember.equals(_existingHouseholdMember)) {
          return new RoomOpenHelper.ValidationResult(false, "household_member(network.imm.citizen.data.db.HouseholdMemberEntity).\n"
                  + " Expected:\n" + _infoHouseholdMember + "\n"
                  + " Found:\n" + _existingHouseholdMember);
        }
        final HashMap<String, TableInfo.Column> _columnsCourseCache = new HashMap<String, TableInfo.Column>(5);
        _columnsCourseCache.put("courseId", new TableInfo.Column("courseId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCourseCache.put("beneficiaryId", new TableInfo.Column("beneficiaryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCourseCache.put("responseJson", new TableInfo.Column("responseJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCourseCache.put("asOf", new TableInfo.Column("asOf", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCourseCache.put("fetchedAtMs", new TableInfo.Column("fetchedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoCourseCache = new TableInfo("course_cache", _columnsCourseCache, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingCourseCache = TableInfo.read(db, "course_cache");
        if (!_infoCourseCache.equals(_existingCourseCache)) {
          return new RoomOpenHelper.ValidationResult(false, "course_cache(network.imm.citizen.data.db.CourseCacheEntity).\n"
                  + " Expected:\n" + _infoCourseCache + "\n"
                  + " Found:\n" + _existingCourseCache);
        }
        // Seven columns for pending_ops, of which only failureReason allows NULL, the same rule
        // PendingOpDao_Impl binds and reads by.
        final HashMap<String, TableInfo.Column> _columnsPendingOps = new HashMap<String, TableInfo.Column>(7);
        _columnsPendingOps.put("opId", new TableInfo.Column("opId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingOps.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingOps.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingOps.put("createdAtMs", new TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingOps.put("attempts", new TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingOps.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingOps.put("failureReason", new TableInfo.Column("failureReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoPendingOps = new TableInfo("pending_ops", _columnsPendingOps, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingPendingOps = TableInfo.read(db, "pending_ops");
        if (!_infoPendingOps.equals(_existingPendingOps)) {
          return new RoomOpenHelper.ValidationResult(false, "pending_ops(network.imm.citizen.data.db.PendingOpEntity).\n"
                  + " Expected:\n" + _infoPendingOps + "\n"
                  + " Found:\n" + _existingPendingOps);
        }
        // kv_store holds plain key-value pairs with k as the sole primary key, so one key has at
        // most one row.
        final HashMap<String, TableInfo.Column> _columnsKvStore = new HashMap<String, TableInfo.Column>(2);
        _columnsKvStore.put("k", new TableInfo.Column("k", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKvStore.put("v", new TableInfo.Column("v", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoKvStore = new TableInfo("kv_store", _columnsKvStore, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingKvStore = TableInfo.read(db, "kv_store");
        if (!_infoKvStore.equals(_existingKvStore)) {
          return new RoomOpenHelper.ValidationResult(false, "kv_store(network.imm.citizen.data.db.KvEntity).\n"
                  + " Expected:\n" + _infoKvStore + "\n"
                  + " Found:\n" + _existingKvStore);
        }
        // In tasks, relatedEventId, detail and resolvedAtMs may be NULL; TaskDao_Impl depends on
        // resolvedAtMs being nullable to tell open cards apart.
        final HashMap<String, TableInfo.Column> _columnsTasks = new HashMap<String, TableInfo.Column>(7);
        _columnsTasks.put("taskId", new TableInfo.Column("taskId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("severity", new TableInfo.Column("severity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("relatedEventId", new TableInfo.Column("relatedEventId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("detail", new TableInfo.Column("detail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("createdAtMs", new TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("resolvedAtMs", new TableInfo.Column("resolvedAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoTasks = new TableInfo("tasks", _columnsTasks, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingTasks = TableInfo.read(db, "tasks");
        if (!_infoTasks.equals(_existingTasks)) {
          return new RoomOpenHelper.ValidationResult(false, "tasks(network.imm.citizen.data.db.TaskCardEntity).\n"
                  + " Expected:\n" + _infoTasks + "\n"
                  + " Found:\n" + _existingTasks);
        }
        // Reached only when all five tables match their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6923df9b530cd5360e0bb3a9818d2fe8", "ca169ac7c168902c795ab06e2e4f200c");
    // The helper opens the file named in the builder's config and calls back into the delegate
    // above; the factory in that config supplies the SQLite implementation.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty and only the five named
    // tables are watched.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // A table left out of this list would never be invalidated, so a Flow over it, such as
    // pendingCount on pending_ops or openTasks on tasks, would stop updating.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "household_member","course_cache","pending_ops","kv_store","tasks");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, since this deletes every row and may VACUUM the file.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five deletes share one transaction, so a failure part way through leaves every table
      // as it was; with no foreign keys, the delete order does not matter.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `household_member`");
      _db.execSQL("DELETE FROM `course_cache`");
      _db.execSQL("DELETE FROM `pending_ops`");
      _db.execSQL("DELETE FROM `kv_store`");
      _db.execSQL("DELETE FROM `tasks`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the changes into the main file
      // before VACUUM shrinks it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so the step is skipped when the caller still
      // holds an outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports;
    // PendingOpDao_Impl and TaskDao_Impl both report none.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(HouseholdDao.class, HouseholdDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CourseDao.class, CourseDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PendingOpDao.class, PendingOpDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(KvDao.class, KvDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TaskDao.class, TaskDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because no auto-migration specs are declared for this schema.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto migrations exist, so moving past version 1 needs migrations supplied through the
    // builder or a destructive fallback.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public HouseholdDao household() {
    // Double-checked locking: the unlocked read serves the common case, and the second check under
    // the lock stops two threads that both saw null from building two instances.
    if (_householdDao != null) {
      return _householdDao;
    } else {
      synchronized(this) {
        if(_householdDao == null) {
          _householdDao = new HouseholdDao_Impl(this);
        }
        return _householdDao;
      }
    }
  }

  @Override
  public CourseDao courses() {
    // Same pattern as household, so every caller shares one CourseDao_Impl for this database.
    if (_courseDao != null) {
      return _courseDao;
    } else {
      synchronized(this) {
        if(_courseDao == null) {
          _courseDao = new CourseDao_Impl(this);
        }
        return _courseDao;
      }
    }
  }

  @Override
  public PendingOpDao pendingOps() {
    // All callers get this one PendingOpDao_Impl, so the compiled UPDATE held by markFailed is
    // shared by them too.
    if (_pendingOpDao != null) {
      return _pendingOpDao;
    } else {
      synchronized(this) {
        if(_pendingOpDao == null) {
          _pendingOpDao = new PendingOpDao_Impl(this);
        }
        return _pendingOpDao;
      }
    }
  }

  @Override
  public KvDao kv() {
    // Built on the first call with this database, then reused like the other DAOs.
    if (_kvDao != null) {
      return _kvDao;
    } else {
      synchronized(this) {
        if(_kvDao == null) {
          _kvDao = new KvDao_Impl(this);
        }
        return _kvDao;
      }
    }
  }

  @Override
  public TaskDao tasks() {
    // Returns the one TaskDao_Impl, whose openTasks Flow listens to the tasks table registered in
    // createInvalidationTracker.
    if (_taskDao != null) {
      return _taskDao;
    } else {
      synchronized(this) {
        if(_taskDao == null) {
          _taskDao = new TaskDao_Impl(this);
        }
        return _taskDao;
      }
    }
  }
}
