/*
 * Stores and reads notification filters through SQL strings bound by index: insertFilter and
 * deleteBySegment each run one statement in its own transaction, getFilters maps a segment's rows
 * back to AdFilterEntity, and replaceFilters runs the interface's default implementation inside
 * one outer transaction. The INSERT column list, the bind indexes and the cursor column names must
 * stay in step with one another. Pooled statements are always handed back in finally blocks.
 */
package ad.store;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO implementation for the stored notification filters, kept per segment in table AdFilter.
 * The category list is stored as comma-separated text.
 */
public final class FilterDaoImpl implements AdFilterDao {
  private final RoomDatabase __db;

  /**
   * Built once and reused; it compiles the INSERT from createQuery and fills it through bind for
   * each entity.
   */
  private final EntityInsertionAdapter<AdFilterEntity> __insertionAdapterOfAdFilter;

  /**
   * One compiled DELETE shared across calls; every acquire must be matched by a release, as
   * deleteBySegment does in its finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteBySegment;

  public FilterDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAdFilter = new EntityInsertionAdapter<AdFilterEntity>(__db) {
      // OR REPLACE makes an insert with an existing id overwrite that row instead of failing, so
      // inserting id 5 twice leaves one row holding the second values.
      @Override
      public String createQuery() {
        // An id of 0 is bound as NULL, so the database assigns the next id.
        return "INSERT OR REPLACE INTO `AdFilter` (`id`,`segment`,`categories`,`keyword1`,`keyword2`,`keyword3`,`center_lat`,`center_lng`,`radius_lat`,`radius_lng`,`location_name`,`enabled`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final AdFilterEntity value) {
        // Indexes 1 to 12 follow the column order in createQuery; adding or moving a column means
        // changing both together.
        stmt.bindLong(1, value.getId());
        if (value.getSegment() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSegment());
        }
        // For example, categories [3, 7] are stored as "3,7", and a null list gives null, which is
        // bound as NULL.
        final String _tmp = StringUtil.joinIntoString(value.getCategories());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        if (value.getKeyword1() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getKeyword1());
        }
        if (value.getKeyword2() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getKeyword2());
        }
        if (value.getKeyword3() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getKeyword3());
        }
        if (value.getCenterLat() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindDouble(7, value.getCenterLat());
        }
        if (value.getCenterLng() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindDouble(8, value.getCenterLng());
        }
        if (value.getRadiusLat() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindDouble(9, value.getRadiusLat());
        }
        if (value.getRadiusLng() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindDouble(10, value.getRadiusLng());
        }
        if (value.getLocationName() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getLocationName());
        }
        // SQLite has no boolean type, so enabled is stored as 1 or 0; getFilters reads any nonzero
        // value back as true.
        final int _tmp_1 = value.getEnabled() ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
      }
    };
    this.__preparedStmtOfDeleteBySegment = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM AdFilter WHERE segment = ?";
        return _query;
      }
    };
  }

  /**
   * If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
   * transaction back.
   */
  @Override
  public void insertFilter(final AdFilterEntity filter) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAdFilter.insert(filter);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * If the default replaceFilters throws part way, nothing it wrote is kept. Any calls it makes
   * back into insertFilter or deleteBySegment nest their own transactions inside this one, and
   * only this outer transaction decides the commit.
   */
  @Override
  public void replaceFilters(final String segment, final List<AdFilterEntity> adFilter) {
    __db.beginTransaction();
    try {
      AdFilterDao.DefaultImpls.replaceFilters(this, segment, adFilter);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * A null segment is bound as NULL; since segment = NULL is never true in SQL, such a call
   * deletes nothing.
   */
  @Override
  public void deleteBySegment(final String segment) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySegment.acquire();
    if (segment == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, segment);
    }
    // The statement is bound before the transaction opens, and releasing it in finally returns it
    // to the pool even when the delete throws.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBySegment.release(_stmt);
    }
  }

  /**
   * Returns an empty list, not null, when no row matches; a null segment matches no row, as in
   * deleteBySegment.
   */
  @Override
  public List<AdFilterEntity> getFilters(final String segment) {
    final String _sql = "SELECT * FROM AdFilter WHERE segment = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (segment == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, segment);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once by name before the loop; getColumnIndexOrThrow throws
      // IllegalArgumentException when a column is missing.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSegment = CursorUtil.getColumnIndexOrThrow(_cursor, "segment");
      final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
      final int _cursorIndexOfKeyword1 = CursorUtil.getColumnIndexOrThrow(_cursor, "keyword1");
      final int _cursorIndexOfKeyword2 = CursorUtil.getColumnIndexOrThrow(_cursor, "keyword2");
      final int _cursorIndexOfKeyword3 = CursorUtil.getColumnIndexOrThrow(_cursor, "keyword3");
      final int _cursorIndexOfCenterLat = CursorUtil.getColumnIndexOrThrow(_cursor, "center_lat");
      final int _cursorIndexOfCenterLng = CursorUtil.getColumnIndexOrThrow(_cursor, "center_lng");
      final int _cursorIndexOfRadiusLat = CursorUtil.getColumnIndexOrThrow(_cursor, "radius_lat");
      final int _cursorIndexOfRadiusLng = CursorUtil.getColumnIndexOrThrow(_cursor, "radius_lng");
      final int _cursorIndexOfLocationName = CursorUtil.getColumnIndexOrThrow(_cursor, "location_name");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final List<AdFilterEntity> _result = new ArrayList<AdFilterEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final int _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpSegment = _cursor.isNull(_cursorIndexOfSegment) ? null : _cursor.getString(_cursorIndexOfSegment);
        // splitToIntList reverses the join: "3,7" becomes [3, 7], and a NULL column stays a null
        // list.
        final List<Integer> _tmpCategories = StringUtil.splitToIntList(_cursor.isNull(_cursorIndexOfCategories) ? null : _cursor.getString(_cursorIndexOfCategories));
        final String _tmpKeyword1 = _cursor.isNull(_cursorIndexOfKeyword1) ? null : _cursor.getString(_cursorIndexOfKeyword1);
        final String _tmpKeyword2 = _cursor.isNull(_cursorIndexOfKeyword2) ? null : _cursor.getString(_cursorIndexOfKeyword2);
        final String _tmpKeyword3 = _cursor.isNull(_cursorIndexOfKeyword3) ? null : _cursor.getString(_cursorIndexOfKeyword3);
        // The isNull checks keep NULL as null; getDouble alone would return 0.0 for a NULL column.
        final Double _tmpCenterLat = _cursor.isNull(_cursorIndexOfCenterLat) ? null : _cursor.getDouble(_cursorIndexOfCenterLat);
        final Double _tmpCenterLng = _cursor.isNull(_cursorIndexOfCenterLng) ? null : _cursor.getDouble(_cursorIndexOfCenterLng);
        final Double _tmpRadiusLat = _cursor.isNull(_cursorIndexOfRadiusLat) ? null : _cursor.getDouble(_cursorIndexOfRadiusLat);
        final Double _tmpRadiusLng = _cursor.isNull(_cursorIndexOfRadiusLng) ? null : _cursor.getDouble(_cursorIndexOfRadiusLng);
        final String _tmpLocationName = _cursor.isNull(_cursorIndexOfLocationName) ? null : _cursor.getString(_cursorIndexOfLocationName);
        final boolean _tmpEnabled = _cursor.getInt(_cursorIndexOfEnabled) != 0;
        _result.add(new AdFilterEntity(_tmpId,_tmpSegment,_tmpCategories,_tmpKeyword1,_tmpKeyword2,_tmpKeyword3,_tmpCenterLat,_tmpCenterLng,_tmpRadiusLat,_tmpRadiusLng,_tmpLocationName,_tmpEnabled));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empty because the category list goes through StringUtil here, not through a registered type
   * converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
