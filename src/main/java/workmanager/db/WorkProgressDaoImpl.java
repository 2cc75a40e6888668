/*
 * Keeps one progress blob per work spec id in the WorkProgress table through Room, with one insert
 * and two deletes. Progress is serialized to bytes on write, and the delete statements are built
 * once and shared, being acquired and released around each call.
 */
package workmanager.db;

import androidx.room.RoomDatabase;

import androidx.room.EntityInsertionAdapter;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class WorkProgressDaoImpl implements WorkProgressDao  {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<WorkProgress> __insertionAdapterOfContentFrameView;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByWorkSpecId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public WorkProgressDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContentFrameView = new EntityInsertionAdapter<WorkProgress>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE replaces any row the new one conflicts with on a uniqueness constraint, so
        // repeated writes act as an upsert.
        return "INSERT OR REPLACE INTO `WorkProgress` (`work_spec_id`,`progress`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WorkProgress value) {
        if (value.workSpecId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.workSpecId);
        }
        // Progress is serialized with Data.toByteArrayInternal, and a null byte array is stored as
        // SQL NULL.
        final byte[] _tmp = androidx.work.Data.toByteArrayInternal(value.progress);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, _tmp);
        }
      }
    };
    this.__preparedStmtOfDeleteByWorkSpecId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from WorkProgress where work_spec_id=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WorkProgress";
        return _query;
      }
    };
  }

  @Override
  public void insert(WorkProgress contentFrameView) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A throw here skips setTransactionSuccessful, so endTransaction rolls the insert back.
      __insertionAdapterOfContentFrameView.insert(contentFrameView);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByWorkSpecId(String workSpecId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction begins, and it is released
    // in finally after endTransaction so it can be reused.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByWorkSpecId.acquire();
    int _argIndex = 1;
    // A null id binds NULL, and work_spec_id=NULL matches no row, so nothing is deleted.
    if (workSpecId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, workSpecId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByWorkSpecId.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // There is no where clause, so every WorkProgress row is removed in one transaction.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }
}
