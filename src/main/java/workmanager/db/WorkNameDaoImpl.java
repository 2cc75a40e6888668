/*
 * Records which names belong to which work spec ids in the WorkName table through Room, and lists
 * the names for one id. Inserts run in a transaction, and the query uses a pooled statement that
 * is released after its cursor closes.
 */
package workmanager.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.work.impl.model.WorkName;

import java.util.ArrayList;
import java.util.List;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class WorkNameDaoImpl implements WorkNameDao  {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<WorkName> __insertionAdapterOfWorkName;

  public WorkNameDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWorkName = new EntityInsertionAdapter<WorkName>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE keeps the existing row when a write breaks a uniqueness constraint, and the
        // call still returns normally.
        return "INSERT OR IGNORE INTO `WorkName` (`name`,`work_spec_id`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WorkName value) {
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
        if (value.workSpecId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.workSpecId);
        }
      }
    };
  }

  @Override
  public void insert(WorkName workName) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfWorkName.insert(workName);
      // Without this call, endTransaction would roll back the insert.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<String> getNamesForWorkSpec(String workSpecId) {
    final String _sql = "SELECT name FROM workname WHERE work_spec_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds SQL NULL, and work_spec_id=NULL is never true, so the result is an empty
    // list.
    if (workSpecId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, workSpecId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Sized from the row count; an id with no rows gives an empty list, never null.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        // A NULL name is added as a null entry rather than skipped.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
