/*
 * Stores ad rows and per-ad favourite, seen and contacted marks in a Room database, and reads them
 * back through the AdView view. The constructor builds insert, delete and update adapters and a
 * shared delete statement on the one database handle. Each write method wraps one adapter or
 * statement call, or the interface's default replaceAds, in a begin, mark-successful, end
 * transaction bracket. Reads bind positional arguments into pooled queries. findAd returns one
 * AdRecord or null, three filter methods share a WHERE clause of switchable filters with a
 * variable-length category list, and countAds counts Ad rows.
 */
package ad.store;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import converters.StringListConverter;
import app.segments.AdImage;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Every public method runs synchronously on the calling thread. All instance methods except
 * replaceAds call assertNotSuspendingTransaction before they touch the database.
 */
public final class AdDaoImpl implements AdDao {
  /**
   * Shared by every adapter, statement and method below, so all transactions and queries go
   * through this one database handle.
   */
  private final RoomDatabase __db;

  /**
   * Writes one ContactedAds row per call, from insertContactedAd.
   */
  private final EntityInsertionAdapter<ContactedAds> __insertionAdapterOfContactedAd;

  /**
   * Used by insertAds; it binds all 22 Ad columns, including the JSON form of the images list.
   */
  private final EntityInsertionAdapter<Ad> __insertionAdapterOfAd;

  /**
   * Shared by insertFavourites and insertFavourite, so both run the same INSERT OR IGNORE
   * statement.
   */
  private final EntityInsertionAdapter<Favourite> __insertionAdapterOfFavourite;

  /**
   * Removes a Favourite row matched on both id and segment; used by deleteFavourite.
   */
  private final EntityDeletionOrUpdateAdapter<Favourite> __deletionAdapterOfFavourite;

  /**
   * Removes a Seen row matched on both id and segment; used by deleteSeen.
   */
  private final EntityDeletionOrUpdateAdapter<Seen> __deletionAdapterOfSeen;

  /**
   * Holds the delete-by-id-and-segment statement. deleteAd must acquire it and hand it back with
   * release after use, so the next call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAd;

  /**
   * Shared by insertSeen and insertAllSeen; both run the same statement on the array they receive.
   */
  private final EntityInsertionAdapter<Seen> __insertionAdapterOfSeen;

  /**
   * One instance serves both directions: toJson in the Ad insert and update binders, and fromJson
   * in findAd. Stored images text must therefore round-trip through this same converter.
   */
  private final StringListConverter converter = new StringListConverter();

  /**
   * Builds every adapter and statement against the given database, so all of them share its
   * connection and transaction state.
   */
  public AdDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    // Maps a ContactedAds object to three positional parameters; the slot numbers in bind must
    // match the column order in createQuery.
    this.__insertionAdapterOfContactedAd = new EntityInsertionAdapter<ContactedAds>(__db) {
      @Override
      public String createQuery() {
        // If the new row collides with a uniqueness constraint on the table, OR IGNORE drops it
        // silently and the stored row, with its byPhone value, is kept.
        return "INSERT OR IGNORE INTO `ContactedAds` (`id`,`segment`,`byPhone`) VALUES (?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final ContactedAds value) {
        stmt.bindLong(1, value.getId());
        if (value.getSegment() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSegment());
        }
        // byPhone has no null branch here: true binds 1 and false binds 0.
        final int _tmp = value.getByPhone() ? 1 : 0;
        stmt.bindLong(3, _tmp);
      }
    };
    // Binds an Ad to 22 slots whose numbers follow the column list in createQuery. Adding or
    // moving a column means renumbering every later bind call.
    this.__insertionAdapterOfAd = new EntityInsertionAdapter<Ad>(__db) {
      @Override
      public String createQuery() {
        // When a new row collides with a uniqueness constraint, the stored row stays as it was.
        // Inserting an ad again with changed fields therefore leaves the old values in place.
        return "INSERT OR IGNORE INTO `Ad` (`rowIndex`,`ad_id`,`segment`,`category`,`title`,`description`,`city`,`region`,`phone`,`location_latitude`,`location_longitude`,`location_address`,`date_pub`,`user_id`,`user_name`,`reserved`,`images`,`link`,`keyword_search_column`,`archived`,`email`,`published`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Ad value) {
        // rowIndex, adId and category go in through bindLong with no null branch, unlike the text
        // columns that follow.
        stmt.bindLong(1, value.getRowIndex());
        stmt.bindLong(2, value.getAdId());
        if (value.getSegment() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSegment());
        }
        stmt.bindLong(4, value.getCategory());
        if (value.getTitle() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTitle());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        if (value.getCity() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCity());
        }
        if (value.getRegion() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getRegion());
        }
        if (value.getPhone() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPhone());
        }
        // Latitude and longitude may be null and then bind NULL. In the filter queries a NULL
        // coordinate makes the ellipse test NULL, so the row is dropped whenever the location
        // filter is active.
        if (value.getLocationLatitude() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindDouble(10, value.getLocationLatitude());
        }
        if (value.getLocationLongitude() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindDouble(11, value.getLocationLongitude());
        }
        if (value.getLocationAddress() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getLocationAddress());
        }
        // datePub has no null branch. The filterNewest and filterAdIdsWithDate queries sort on
        // this column as date_pub.
        stmt.bindLong(13, value.getDatePub());
        if (value.getUserId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getUserId());
        }
        if (value.getUserName() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getUserName());
        }
        // reserved is a nullable Boolean stored in three states: null stays NULL, true becomes 1
        // and false becomes 0. For example, getReserved() returning Boolean.FALSE binds 0 in slot
        // 16.
        final Integer _tmp;
        final Boolean _tmpReserved = value.getReserved();
        if (_tmpReserved == null) {
          _tmp = null;
        } else {
          _tmp = _tmpReserved ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, _tmp);
        }
        // The images list is stored as one JSON string from the shared converter. If toJson
        // returns null, the column is bound as NULL.
        final String _tmp_1 = converter.toJson(value.getImages());
        if (_tmp_1 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _tmp_1);
        }
        if (value.getLink() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getLink());
        }
        if (value.getKeywordSearchColumn() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getKeywordSearchColumn());
        }
        // archived uses the same null, 1 or 0 mapping as reserved, in slot 20.
        final Integer _tmp_2;
        final Boolean _tmpArchived = value.getArchived();
        if (_tmpArchived == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _tmpArchived ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, _tmp_2);
        }
        if (value.getEmail() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getEmail());
        }
        // published follows the same three-state mapping, in the last slot, 22.
        final Integer _tmp_3;
        final Boolean _tmpPublished = value.getPublished();
        if (_tmpPublished == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _tmpPublished ? 1 : 0;
        }
        if (_tmp_3 == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindLong(22, _tmp_3);
        }
      }
    };
    // Favourite rows carry only an id and a segment, bound in that order.
    this.__insertionAdapterOfFavourite = new EntityInsertionAdapter<Favourite>(__db) {
      @Override
      public String createQuery() {
        // A favourite that clashes with a stored row's unique key is skipped without an error, so
        // callers need no existence check before adding one.
        return "INSERT OR IGNORE INTO `Favourite` (`id`,`segment`) VALUES (?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Favourite value) {
        stmt.bindLong(1, value.getId());
        if (value.getSegment() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSegment());
        }
      }
    };
    // Deletes by matching both id and segment, so the same id under a different segment is left
    // alone.
    this.__deletionAdapterOfFavourite = new EntityDeletionOrUpdateAdapter<Favourite>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Favourite` WHERE `id` = ? AND `segment` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Favourite value) {
        stmt.bindLong(1, value.getId());
        // A null segment binds NULL. Because segment = NULL is never true in SQL, such a Favourite
        // deletes nothing.
        if (value.getSegment() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSegment());
        }
      }
    };
    // Same matching rule as the Favourite delete, applied to the Seen table; a null segment again
    // matches no row.
    this.__deletionAdapterOfSeen = new EntityDeletionOrUpdateAdapter<Seen>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Seen` WHERE `id` = ? AND `segment` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Seen value) {
        stmt.bindLong(1, value.getId());
        if (value.getSegment() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSegment());
        }
      }
    };
    // Update adapter for Ad; constructed but not retained
    new EntityDeletionOrUpdateAdapter<Ad>(__db) {
      @Override
      public String createQuery() {
        // The SET list rebinds all 22 columns in slots 1 to 22, and the WHERE clause takes slots
        // 23 and 24. OR ABORT makes a constraint violation fail the statement and back out its
        // changes.
        return "UPDATE OR ABORT `Ad` SET `rowIndex` = ?,`ad_id` = ?,`segment` = ?,`category` = ?,`title` = ?,`description` = ?,`city` = ?,`region` = ?,`phone` = ?,`location_latitude` = ?,`location_longitude` = ?,`location_address` = ?,`date_pub` = ?,`user_id` = ?,`user_name` = ?,`reserved` = ?,`images` = ?,`link` = ?,`keyword_search_column` = ?,`archived` = ?,`email` = ?,`published` = ? WHERE `ad_id` = ? AND `segment` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Ad value) {
        // Slots 1 to 22 mirror the insert binder exactly; keep the two in step when a column
        // changes.
        stmt.bindLong(1, value.getRowIndex());
        stmt.bindLong(2, value.getAdId());
        if (value.getSegment() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSegment());
        }
        stmt.bindLong(4, value.getCategory());
        if (value.getTitle() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTitle());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        if (value.getCity() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCity());
        }
        if (value.getRegion() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getRegion());
        }
        if (value.getPhone() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPhone());
        }
        if (value.getLocationLatitude() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindDouble(10, value.getLocationLatitude());
        }
        if (value.getLocationLongitude() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindDouble(11, value.getLocationLongitude());
        }
        if (value.getLocationAddress() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getLocationAddress());
        }
        stmt.bindLong(13, value.getDatePub());
        if (value.getUserId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getUserId());
        }
        if (value.getUserName() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getUserName());
        }
        final Integer _tmp;
        final Boolean _tmpReserved = value.getReserved();
        if (_tmpReserved == null) {
          _tmp = null;
        } else {
          _tmp = _tmpReserved ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, _tmp);
        }
        final String _tmp_1 = converter.toJson(value.getImages());
        if (_tmp_1 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _tmp_1);
        }
        if (value.getLink() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getLink());
        }
        if (value.getKeywordSearchColumn() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getKeywordSearchColumn());
        }
        final Integer _tmp_2;
        final Boolean _tmpArchived = value.getArchived();
        if (_tmpArchived == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _tmpArchived ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, _tmp_2);
        }
        if (value.getEmail() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getEmail());
        }
        final Integer _tmp_3;
        final Boolean _tmpPublished = value.getPublished();
        if (_tmpPublished == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _tmpPublished ? 1 : 0;
        }
        if (_tmp_3 == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindLong(22, _tmp_3);
        }
        // adId and segment are bound a second time for the WHERE clause. The row is found by these
        // two values, so the SET list can also rewrite ad_id and segment themselves.
        stmt.bindLong(23, value.getAdId());
        if (value.getSegment() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getSegment());
        }
      }
    };
    // deleteAd binds this statement's two parameters in the order ad_id, then segment.
    this.__preparedStmtOfDeleteAd = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Ad WHERE ad_id = ? AND segment = ?";
        return _query;
      }
    };
    // Statement deleting all ads; constructed but not retained
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Ad";
        return _query;
      }
    };
    // Seen rows carry an id and a segment, like Favourite.
    this.__insertionAdapterOfSeen = new EntityInsertionAdapter<Seen>(__db) {
      @Override
      public String createQuery() {
        // If a uniqueness constraint covers the key, marking an ad seen a second time is a no-op
        // rather than an error.
        return "INSERT OR IGNORE INTO `Seen` (`id`,`segment`) VALUES (?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Seen value) {
        stmt.bindLong(1, value.getId());
        if (value.getSegment() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSegment());
        }
      }
    };
  }

  /**
   * assertNotSuspendingTransaction throws if the caller is inside a suspending Room transaction's
   * context, and it does so before any transaction is opened.
   */
  @Override
  public void insertContactedAd(final ContactedAds ad) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfContactedAd.insert(ad);
      // setTransactionSuccessful() is reached only when the insert returns normally, while
      // endTransaction() in finally runs on every path.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Every ad in the array goes through one beginTransaction()/endTransaction() bracket. A
   * duplicate is skipped on its own and does not stop the rest of the batch.
   */
  @Override
  public void insertAds(final Ad... ads) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAd.insert(ads);
      // If any element throws, this line is skipped and endTransaction rolls back every ad already
      // inserted in this call.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Batch form of insertFavourite. All favourites in the array commit together or, on an
   * exception, none do.
   */
  @Override
  public void insertFavourites(final Favourite... favourites) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFavourite.insert(favourites);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Single-object form that shares its adapter with insertFavourites.
   */
  @Override
  public void insertFavourite(final Favourite favourite) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFavourite.insert(favourite);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * handle binds the Seen's id and segment into the DELETE and runs it. When no row matches,
   * nothing changes and no error is raised.
   */
  @Override
  public void deleteSeen(final Seen seen) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfSeen.handle(seen);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes the favourite mark for one id and segment pair. A Favourite whose segment is null
   * removes nothing, because the adapter's WHERE clause tests segment with equality.
   */
  @Override
  public void deleteFavourite(final Favourite favourite) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfFavourite.handle(favourite);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Hands the work to the interface's default body and brackets it in one transaction. Any writes
   * that body makes through this DAO's other methods nest inside this outer transaction, so they
   * commit or roll back together.
   */
  @Override
  public void replaceAds(final List<Ad> ads, final List<Integer> adIds, final String segment) {
    // No assertNotSuspendingTransaction check runs before this transaction opens, unlike the other
    // methods of this class.
    __db.beginTransaction();
    try {
      // Runs the interface's default implementation inside one transaction
      AdDao.DefaultImpls.replaceAds(this, ads, adIds, segment);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes the Ad row with this ad_id in this segment. A null segment binds NULL and so deletes
   * nothing.
   */
  @Override
  public void deleteAd(final int adId, final String segment) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared statement. The release in finally must run on every path so
    // that the next deleteAd call can get it again.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAd.acquire();
    _stmt.bindLong(1, adId);
    if (segment == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, segment);
    }
    // Arguments are bound before beginTransaction(), so a failure during binding happens before
    // the bracket opens.
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows removed; this method discards it, so
      // deleting an absent ad is silent.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction, so the statement is handed back only once the
      // transaction bracket has closed.
      __preparedStmtOfDeleteAd.release(_stmt);
    }
  }

  /**
   * Same adapter and same statement as insertAllSeen; the two methods have identical bodies.
   */
  @Override
  public void insertSeen(final Seen... seen) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSeen.insert(seen);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Identical body to insertSeen: one transaction around one INSERT OR IGNORE per element.
   */
  @Override
  public void insertAllSeen(final Seen... seen) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSeen.insert(seen);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Looks up one ad in AdView by segment and id and returns it with its seen, favourite and
   * contacted flags, or null when no row matches. A null segment is compared with = and so matches
   * no row.
   */
  @Override
  public AdRecord findAd(final String segment, final int adId) {
    final String _sql = "SELECT ad_id, segment, contacted, category, title, description, city, region, phone, location_latitude, location_longitude, location_address, date_pub, user_id, user_name, reserved, images, link, seen, favourite, contactedByPhone  FROM AdView WHERE segment = ? AND ad_id = ? LIMIT 1";
    // Takes a pooled query object with room for two arguments. It is released in finally so that
    // the pool gets it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (segment == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, segment);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, adId);
    __db.assertNotSuspendingTransaction();
    // Runs the read outside any transaction; the null argument means no cancellation signal is
    // attached.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are fixed by the order of the SELECT list rather than looked up by name.
      // Reordering that list means renumbering every index below.
      final int _cursorIndexOfAdId = 0;
      final int _cursorIndexOfSegment = 1;
      final int _cursorIndexOfContacted = 2;
      final int _cursorIndexOfCategory = 3;
      final int _cursorIndexOfTitle = 4;
      final int _cursorIndexOfDescription = 5;
      final int _cursorIndexOfCity = 6;
      final int _cursorIndexOfRegion = 7;
      final int _cursorIndexOfPhone = 8;
      final int _cursorIndexOfLocationLatitude = 9;
      final int _cursorIndexOfLocationLongitude = 10;
      final int _cursorIndexOfLocationAddress = 11;
      final int _cursorIndexOfDatePub = 12;
      final int _cursorIndexOfUserId = 13;
      final int _cursorIndexOfUserName = 14;
      final int _cursorIndexOfReserved = 15;
      final int _cursorIndexOfImages = 16;
      final int _cursorIndexOfLink = 17;
      final int _cursorIndexOfSeen = 18;
      final int _cursorIndexOfFavourite = 19;
      final int _cursorIndexOfContactedByPhone = 20;
      final AdRecord _result;
      // LIMIT 1 yields at most one row. On an empty result moveToFirst returns false, which leads
      // to the null return.
      if(_cursor.moveToFirst()) {
        final int _tmpAdId;
        _tmpAdId = _cursor.getInt(_cursorIndexOfAdId);
        final String _tmpSegment;
        if (_cursor.isNull(_cursorIndexOfSegment)) {
          _tmpSegment = null;
        } else {
          _tmpSegment = _cursor.getString(_cursorIndexOfSegment);
        }
        final boolean _tmpContacted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfContacted);
        // contacted, seen and favourite are read with getInt and no isNull check, and any non-zero
        // value counts as true.
        _tmpContacted = _tmp != 0;
        final int _tmpCategory;
        _tmpCategory = _cursor.getInt(_cursorIndexOfCategory);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpCity;
        if (_cursor.isNull(_cursorIndexOfCity)) {
          _tmpCity = null;
        } else {
          _tmpCity = _cursor.getString(_cursorIndexOfCity);
        }
        final String _tmpRegion;
        if (_cursor.isNull(_cursorIndexOfRegion)) {
          _tmpRegion = null;
        } else {
          _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final Double _tmpLatitude;
        if (_cursor.isNull(_cursorIndexOfLocationLatitude)) {
          _tmpLatitude = null;
        } else {
          _tmpLatitude = _cursor.getDouble(_cursorIndexOfLocationLatitude);
        }
        final Double _tmpLongitude;
        if (_cursor.isNull(_cursorIndexOfLocationLongitude)) {
          _tmpLongitude = null;
        } else {
          _tmpLongitude = _cursor.getDouble(_cursorIndexOfLocationLongitude);
        }
        final String _tmpAddress;
        if (_cursor.isNull(_cursorIndexOfLocationAddress)) {
          _tmpAddress = null;
        } else {
          _tmpAddress = _cursor.getString(_cursorIndexOfLocationAddress);
        }
        final long _tmpPublishedAt;
        _tmpPublishedAt = _cursor.getLong(_cursorIndexOfDatePub);
        final Integer _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        }
        final String _tmpUserName;
        if (_cursor.isNull(_cursorIndexOfUserName)) {
          _tmpUserName = null;
        } else {
          _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        }
        // reserved keeps three states: NULL in the view gives a null Boolean, 0 gives false, and
        // any other integer gives true; for example, 2 reads as true.
        final Boolean _tmpReserved;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfReserved)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfReserved);
        }
        if (_tmp_1 == null) {
          _tmpReserved = null;
        } else {
          _tmpReserved = _tmp_1 != 0;
        }
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfImages)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfImages);
        }
        // Passes the raw JSON text, or null for a NULL column, to the shared converter; this is
        // the inverse of toJson in the Ad binder.
        final List<AdImage> _tmpImages = converter.fromJson(_tmp_2);
        final String _tmpLink;
        if (_cursor.isNull(_cursorIndexOfLink)) {
          _tmpLink = null;
        } else {
          _tmpLink = _cursor.getString(_cursorIndexOfLink);
        }
        final boolean _tmpSeen;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfSeen);
        _tmpSeen = _tmp_3 != 0;
        final boolean _tmpFavourite;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfFavourite);
        _tmpFavourite = _tmp_4 != 0;
        final Boolean _tmpContactedByPhone;
        final Integer _tmp_5;
        // contactedByPhone keeps NULL as null instead of folding it into false, unlike contacted,
        // seen and favourite above.
        if (_cursor.isNull(_cursorIndexOfContactedByPhone)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfContactedByPhone);
        }
        if (_tmp_5 == null) {
          _tmpContactedByPhone = null;
        } else {
          _tmpContactedByPhone = _tmp_5 != 0;
        }
        // Argument order follows AdRecord's constructor, not the column order: contacted, read
        // third, is passed after seen, and phone comes before title.
        _result = new AdRecord(_tmpAdId,_tmpSegment,_tmpCategory,_tmpPhone,_tmpTitle,_tmpDescription,_tmpCity,_tmpRegion,_tmpLatitude,_tmpLongitude,_tmpAddress,_tmpPublishedAt,_tmpUserId,_tmpUserName,_tmpReserved,_tmpImages,_tmpLink,_tmpFavourite,_tmpSeen,_tmpContacted,_tmpContactedByPhone);
      } else {
        // No matching row yields null, which callers must handle.
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled statement both happen whether the read
      // succeeded or threw.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the ids of ads in one segment that pass every enabled filter, sorted by squared,
   * scaled distance from latitude and longitude, nearest first. Each boolean flag and each
   * nullable argument switches one clause on or off inside the SQL, so the query text varies only
   * with the size of categories. The returned list may be empty.
   */
  @Override
  public List<Integer> filterAdIdsByLocation(final String segment, final boolean filterByCategory,
      final double latitudeScale, final double longitudeScale, final double latitude,
      final double longitude, final List<Integer> categories, final boolean seen,
      final boolean reserved, final boolean bookmark, final boolean contacted,
      final Double centerLatitude, final Double centerLongitude, final Double latitudeRadius,
      final Double longitudeRadius, final String keyword1, final String keyword2,
      final String keyword3, final Integer def) {
    // The SQL is built at call time because the category IN list needs one placeholder per
    // element; every other part is fixed text.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ad_id FROM AdView ");
    _stringBuilder.append("  WHERE segment = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" ");
    _stringBuilder.append("\n");
    // Each NOT ? OR clause is a switch. Binding 0 makes NOT 0 true, so every row passes; binding 1
    // keeps only rows where the right side holds. With seen bound to 1, for example, only rows
    // whose seen is false remain.
    _stringBuilder.append("        AND (NOT ");
    _stringBuilder.append("?");
    _stringBuilder.append(" OR NOT seen)");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND (NOT ");
    _stringBuilder.append("?");
    // With reserved bound to 1, a row whose reserved is NULL is dropped as well. NOT NULL is NULL,
    // and NULL in a WHERE clause does not count as true.
    _stringBuilder.append(" OR NOT reserved)");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND (NOT ");
    _stringBuilder.append("?");
    // Binding bookmark as 1 keeps only favourite rows; the next clause likewise keeps only
    // contacted rows when contacted is 1.
    _stringBuilder.append(" OR favourite)");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND (NOT ");
    _stringBuilder.append("?");
    _stringBuilder.append(" OR contacted)");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND (NOT ");
    _stringBuilder.append("?");
    // When filterByCategory is true, the category must be one of the given values. When it is
    // false, the list still supplies placeholders but has no effect on the result.
    _stringBuilder.append(" OR category IN (");
    final int _inputSize = categories.size();
    // Writes one comma-separated ? per category. An empty list gives category IN (), which SQLite
    // evaluates as false, so filterByCategory true with no categories returns nothing.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append("))");
    _stringBuilder.append("\n");
    // If any of the four location values is NULL, the whole location clause passes. The ellipse
    // test runs only when both radii and both center coordinates are given.
    _stringBuilder.append("        AND ((");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL) OR (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL) OR (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL) OR (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL) ");
    _stringBuilder.append("\n");
    _stringBuilder.append("            OR ");
    _stringBuilder.append("\n");
    _stringBuilder.append("            (");
    _stringBuilder.append("\n");
    _stringBuilder.append("                (");
    _stringBuilder.append("\n");
    // Keeps rows inside an ellipse: dLat²/latitudeRadius² + dLon²/longitudeRadius² < 1. With
    // center (10.0, 20.0) and radii 0.5 and 1.0, an ad at (10.3, 20.6) gives 0.36 + 0.36 = 0.72
    // and is kept. One at (10.4, 20.7) gives 0.64 + 0.49 = 1.13 and is dropped.
    _stringBuilder.append("                    ((location_latitude - ");
    _stringBuilder.append("?");
    _stringBuilder.append(") * (location_latitude - ");
    _stringBuilder.append("?");
    _stringBuilder.append("))/(");
    _stringBuilder.append("?");
    _stringBuilder.append(" * ");
    _stringBuilder.append("?");
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    + ((location_longitude - ");
    _stringBuilder.append("?");
    _stringBuilder.append(") * (location_longitude - ");
    _stringBuilder.append("?");
    _stringBuilder.append("))/(");
    _stringBuilder.append("?");
    _stringBuilder.append(" * ");
    _stringBuilder.append("?");
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    // The strict < 1.0 excludes points lying exactly on the ellipse edge. A row with a NULL
    // coordinate yields NULL here and is dropped.
    _stringBuilder.append("                ) < 1.0");
    _stringBuilder.append("\n");
    _stringBuilder.append("            )");
    _stringBuilder.append("\n");
    _stringBuilder.append("            )");
    _stringBuilder.append("\n");
    // Keyword matching is nested: a NULL keyword1 disables all keyword filtering, keyword2 is
    // tested only when keyword1 is set, and keyword3 only when keyword2 is. Each keyword that is
    // tested must appear as a substring of keyword_search_column.
    _stringBuilder.append("        AND (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL OR");
    _stringBuilder.append("\n");
    _stringBuilder.append("                (");
    _stringBuilder.append("\n");
    // The % on both sides makes a substring match. SQLite's LIKE ignores ASCII letter case by
    // default, and any % or _ inside a keyword acts as a wildcard.
    _stringBuilder.append("                keyword_search_column LIKE ('%' || ");
    _stringBuilder.append("?");
    _stringBuilder.append(" || '%')");
    _stringBuilder.append("\n");
    _stringBuilder.append("    ");
    _stringBuilder.append("\n");
    _stringBuilder.append("                AND (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL OR");
    _stringBuilder.append("\n");
    _stringBuilder.append("                        (");
    _stringBuilder.append("\n");
    _stringBuilder.append("                        keyword_search_column LIKE ('%' || ");
    _stringBuilder.append("?");
    _stringBuilder.append(" || '%')");
    _stringBuilder.append("\n");
    _stringBuilder.append("    ");
    _stringBuilder.append("\n");
    _stringBuilder.append("                        AND (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL OR");
    _stringBuilder.append("\n");
    _stringBuilder.append("                                keyword_search_column LIKE ('%' || ");
    _stringBuilder.append("?");
    _stringBuilder.append(" || '%')");
    _stringBuilder.append("\n");
    _stringBuilder.append("                            )");
    _stringBuilder.append("\n");
    _stringBuilder.append("                        )");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    )");
    _stringBuilder.append("\n");
    _stringBuilder.append("                )");
    _stringBuilder.append("\n");
    _stringBuilder.append("            )");
    _stringBuilder.append("\n");
    // def filters by user_id when it is non-null and is ignored when null; it fills two slots, one
    // for each mention.
    _stringBuilder.append("        AND (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL OR user_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("             ");
    _stringBuilder.append("\n");
    // The sort key is (dLat·latitudeScale)² + (dLon·longitudeScale)², ascending. With latitude 10,
    // latitudeScale 2, longitude 20 and longitudeScale 1, an ad at (10.5, 21.0) scores 1 + 1 = 2.
    // Rows with NULL coordinates come first, since SQLite orders NULL lowest.
    _stringBuilder.append("        ORDER BY ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ((location_latitude - ");
    _stringBuilder.append("?");
    _stringBuilder.append(") * ");
    _stringBuilder.append("?");
    _stringBuilder.append(") * ((location_latitude - ");
    _stringBuilder.append("?");
    _stringBuilder.append(") * ");
    _stringBuilder.append("?");
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("        + ((location_longitude - ");
    _stringBuilder.append("?");
    _stringBuilder.append(") * ");
    _stringBuilder.append("?");
    _stringBuilder.append(") * ((location_longitude - ");
    _stringBuilder.append("?");
    _stringBuilder.append(") * ");
    _stringBuilder.append("?");
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ASC");
    final String _sql = _stringBuilder.toString();
    // 34 fixed placeholders plus one per category. They are 6 segment and flag slots, 4 null
    // checks, 8 ellipse values, 6 keyword slots, 2 for def and 8 for the sort key. With 3
    // categories the statement takes 37 arguments.
    final int _argCount = 34 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    // Arguments are bound by index in the exact order the ? marks appear in the text; any change
    // to the SQL must renumber the binds below.
    int _argIndex = 1;
    if (segment == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, segment);
    }
    _argIndex = 2;
    final int _tmp = seen ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    final int _tmp_1 = reserved ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp_1);
    _argIndex = 4;
    final int _tmp_2 = bookmark ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp_2);
    _argIndex = 5;
    final int _tmp_3 = contacted ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp_3);
    _argIndex = 6;
    final int _tmp_4 = filterByCategory ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp_4);
    // Category values fill slots 7 through 6 + n, so every later slot is offset by n; with n = 3,
    // latitudeRadius lands in slot 10.
    int _argIndex_1 = 6 + 1;
    for (Integer _item : categories) {
      if (_item == null) {
        _statement.bindNull(_argIndex_1);
      } else {
        _statement.bindLong(_argIndex_1, _item);
      }
      _argIndex_1 ++;
    }
    // Slots 7+n to 10+n feed the four IS NULL checks in the order latitudeRadius, longitudeRadius,
    // centerLatitude, centerLongitude.
    _argIndex = 7 + _inputSize;
    if (latitudeRadius == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, latitudeRadius);
    }
    _argIndex = 8 + _inputSize;
    if (longitudeRadius == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, longitudeRadius);
    }
    _argIndex = 9 + _inputSize;
    if (centerLatitude == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, centerLatitude);
    }
    _argIndex = 10 + _inputSize;
    if (centerLongitude == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, centerLongitude);
    }
    // Slots 11+n to 18+n fill the ellipse. The center latitude goes in twice for the squared
    // difference and the latitude radius twice for its square, and longitude then follows the same
    // pattern.
    _argIndex = 11 + _inputSize;
    if (centerLatitude == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, centerLatitude);
    }
    _argIndex = 12 + _inputSize;
    if (centerLatitude == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, centerLatitude);
    }
    _argIndex = 13 + _inputSize;
    if (latitudeRadius == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, latitudeRadius);
    }
    _argIndex = 14 + _inputSize;
    if (latitudeRadius == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, latitudeRadius);
    }
    _argIndex = 15 + _inputSize;
    if (centerLongitude == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, centerLongitude);
    }
    _argIndex = 16 + _inputSize;
    if (centerLongitude == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, centerLongitude);
    }
    _argIndex = 17 + _inputSize;
    if (longitudeRadius == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, longitudeRadius);
    }
    _argIndex = 18 + _inputSize;
    if (longitudeRadius == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, longitudeRadius);
    }
    // Each keyword is bound twice, once for its IS NULL test and once inside its LIKE pattern.
    _argIndex = 19 + _inputSize;
    if (keyword1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword1);
    }
    _argIndex = 20 + _inputSize;
    if (keyword1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword1);
    }
    _argIndex = 21 + _inputSize;
    if (keyword2 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword2);
    }
    _argIndex = 22 + _inputSize;
    if (keyword2 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword2);
    }
    _argIndex = 23 + _inputSize;
    if (keyword3 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword3);
    }
    _argIndex = 24 + _inputSize;
    if (keyword3 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword3);
    }
    // def goes into slot 25+n for the IS NULL test and into slot 26+n for the user_id comparison.
    _argIndex = 25 + _inputSize;
    if (def == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, def);
    }
    _argIndex = 26 + _inputSize;
    if (def == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, def);
    }
    // Slots 27+n to 34+n hold the sort key. Latitude, longitude and their scales are primitives,
    // so these slots are never NULL.
    _argIndex = 27 + _inputSize;
    _statement.bindDouble(_argIndex, latitude);
    _argIndex = 28 + _inputSize;
    _statement.bindDouble(_argIndex, latitudeScale);
    _argIndex = 29 + _inputSize;
    _statement.bindDouble(_argIndex, latitude);
    _argIndex = 30 + _inputSize;
    _statement.bindDouble(_argIndex, latitudeScale);
    _argIndex = 31 + _inputSize;
    _statement.bindDouble(_argIndex, longitude);
    _argIndex = 32 + _inputSize;
    _statement.bindDouble(_argIndex, longitudeScale);
    _argIndex = 33 + _inputSize;
    _statement.bindDouble(_argIndex, longitude);
    _argIndex = 34 + _inputSize;
    _statement.bindDouble(_argIndex, longitudeScale);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getCount sizes the list to the row count before the rows are copied in.
      final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Integer _item;
        // An ad_id that reads as NULL becomes a null element rather than being skipped.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getInt(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same filters as filterAdIdsByLocation, ordered by date_pub newest first. Slots 1 to 26 have
   * the same layout as in that method.
   */
  @Override
  public List<Integer> filterNewest(final String segment, final boolean filterByCategory,
      final List<Integer> categories, final boolean seen, final boolean reserved,
      final boolean bookmark, final boolean contacted, final Double centerLatitude,
      final Double centerLongitude, final Double latitudeRadius, final Double longitudeRadius,
      final String keyword1, final String keyword2, final String keyword3, final Integer def) {
    // Builds the same WHERE text as filterAdIdsByLocation, without the distance sort and its eight
    // arguments.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ad_id FROM AdView ");
    _stringBuilder.append("  WHERE segment = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND (NOT ");
    _stringBuilder.append("?");
    _stringBuilder.append(" OR NOT seen)");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND (NOT ");
    _stringBuilder.append("?");
    _stringBuilder.append(" OR NOT reserved)");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND (NOT ");
    _stringBuilder.append("?");
    _stringBuilder.append(" OR favourite)");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND (NOT ");
    _stringBuilder.append("?");
    _stringBuilder.append(" OR contacted)");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND (NOT ");
    _stringBuilder.append("?");
    _stringBuilder.append(" OR category IN (");
    // As in filterAdIdsByLocation, an empty categories list gives IN (), so filterByCategory true
    // with no categories yields an empty list.
    final int _inputSize = categories.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append("))");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND ((");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL) OR (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL) OR (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL) OR (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL) ");
    _stringBuilder.append("\n");
    _stringBuilder.append("            OR ");
    _stringBuilder.append("\n");
    _stringBuilder.append("            (");
    _stringBuilder.append("\n");
    _stringBuilder.append("                (");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    ((location_latitude - ");
    _stringBuilder.append("?");
    _stringBuilder.append(") * (location_latitude - ");
    _stringBuilder.append("?");
    _stringBuilder.append("))/(");
    _stringBuilder.append("?");
    _stringBuilder.append(" * ");
    _stringBuilder.append("?");
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    + ((location_longitude - ");
    _stringBuilder.append("?");
    _stringBuilder.append(") * (location_longitude - ");
    _stringBuilder.append("?");
    _stringBuilder.append("))/(");
    _stringBuilder.append("?");
    _stringBuilder.append(" * ");
    _stringBuilder.append("?");
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("                ) < 1.0");
    _stringBuilder.append("\n");
    _stringBuilder.append("            )");
    _stringBuilder.append("\n");
    _stringBuilder.append("            )");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL OR");
    _stringBuilder.append("\n");
    _stringBuilder.append("                (");
    _stringBuilder.append("\n");
    _stringBuilder.append("                keyword_search_column LIKE ('%' || ");
    _stringBuilder.append("?");
    _stringBuilder.append(" || '%')");
    _stringBuilder.append("\n");
    _stringBuilder.append("    ");
    _stringBuilder.append("\n");
    _stringBuilder.append("                AND (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL OR");
    _stringBuilder.append("\n");
    _stringBuilder.append("                        (");
    _stringBuilder.append("\n");
    _stringBuilder.append("                        keyword_search_column LIKE ('%' || ");
    _stringBuilder.append("?");
    _stringBuilder.append(" || '%')");
    _stringBuilder.append("\n");
    _stringBuilder.append("    ");
    _stringBuilder.append("\n");
    _stringBuilder.append("                        AND (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL OR");
    _stringBuilder.append("\n");
    _stringBuilder.append("                                keyword_search_column LIKE ('%' || ");
    _stringBuilder.append("?");
    _stringBuilder.append(" || '%')");
    _stringBuilder.append("\n");
    _stringBuilder.append("                            )");
    _stringBuilder.append("\n");
    _stringBuilder.append("                        )");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    )");
    _stringBuilder.append("\n");
    _stringBuilder.append("                )");
    _stringBuilder.append("\n");
    _stringBuilder.append("            )");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL OR user_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    // Newest first by date_pub; the SQL fixes no order among rows with equal dates.
    _stringBuilder.append("             ORDER BY date_pub DESC");
    final String _sql = _stringBuilder.toString();
    // 26 fixed slots plus one per category; with 2 categories the statement takes 28 arguments.
    final int _argCount = 26 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (segment == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, segment);
    }
    _argIndex = 2;
    final int _tmp = seen ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    final int _tmp_1 = reserved ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp_1);
    _argIndex = 4;
    final int _tmp_2 = bookmark ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp_2);
    _argIndex = 5;
    final int _tmp_3 = contacted ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp_3);
    _argIndex = 6;
    final int _tmp_4 = filterByCategory ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp_4);
    int _argIndex_1 = 6 + 1;
    for (Integer _item : categories) {
      if (_item == null) {
        _statement.bindNull(_argIndex_1);
      } else {
        _statement.bindLong(_argIndex_1, _item);
      }
      _argIndex_1 ++;
    }
    // From here on each slot is offset by the category count exactly as in filterAdIdsByLocation.
    // Editing the WHERE text in one of the three filter methods without the others makes their
    // results diverge.
    _argIndex = 7 + _inputSize;
    if (latitudeRadius == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, latitudeRadius);
    }
    _argIndex = 8 + _inputSize;
    if (longitudeRadius == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, longitudeRadius);
    }
    _argIndex = 9 + _inputSize;
    if (centerLatitude == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, centerLatitude);
    }
    _argIndex = 10 + _inputSize;
    if (centerLongitude == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, centerLongitude);
    }
    _argIndex = 11 + _inputSize;
    if (centerLatitude == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, centerLatitude);
    }
    _argIndex = 12 + _inputSize;
    if (centerLatitude == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, centerLatitude);
    }
    _argIndex = 13 + _inputSize;
    if (latitudeRadius == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, latitudeRadius);
    }
    _argIndex = 14 + _inputSize;
    if (latitudeRadius == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, latitudeRadius);
    }
    _argIndex = 15 + _inputSize;
    if (centerLongitude == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, centerLongitude);
    }
    _argIndex = 16 + _inputSize;
    if (centerLongitude == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, centerLongitude);
    }
    _argIndex = 17 + _inputSize;
    if (longitudeRadius == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, longitudeRadius);
    }
    _argIndex = 18 + _inputSize;
    if (longitudeRadius == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, longitudeRadius);
    }
    _argIndex = 19 + _inputSize;
    if (keyword1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword1);
    }
    _argIndex = 20 + _inputSize;
    if (keyword1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword1);
    }
    _argIndex = 21 + _inputSize;
    if (keyword2 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword2);
    }
    _argIndex = 22 + _inputSize;
    if (keyword2 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword2);
    }
    _argIndex = 23 + _inputSize;
    if (keyword3 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword3);
    }
    _argIndex = 24 + _inputSize;
    if (keyword3 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword3);
    }
    _argIndex = 25 + _inputSize;
    if (def == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, def);
    }
    _argIndex = 26 + _inputSize;
    if (def == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, def);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Same row loop as filterAdIdsByLocation: one Integer per row, or null for a NULL ad_id.
      final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Integer _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getInt(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same filters and order as filterNewest, but each id comes with its date_pub. Both
   * columns are read as non-null primitives.
   */
  @Override
  public List<AdIdWithPublicationDate> filterAdIdsWithDate(final String segment, final boolean filterByCategory,
      final List<Integer> categories, final boolean seen, final boolean reserved,
      final boolean bookmark, final boolean contacted, final Double centerLatitude,
      final Double centerLongitude, final Double latitudeRadius, final Double longitudeRadius,
      final String keyword1, final String keyword2, final String keyword3, final Integer def) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Selects date_pub as a second column, so callers get each id's publication time without a
    // second query.
    _stringBuilder.append("SELECT ad_id, date_pub FROM AdView ");
    _stringBuilder.append("  WHERE segment = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND (NOT ");
    _stringBuilder.append("?");
    _stringBuilder.append(" OR NOT seen)");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND (NOT ");
    _stringBuilder.append("?");
    _stringBuilder.append(" OR NOT reserved)");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND (NOT ");
    _stringBuilder.append("?");
    _stringBuilder.append(" OR favourite)");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND (NOT ");
    _stringBuilder.append("?");
    _stringBuilder.append(" OR contacted)");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND (NOT ");
    _stringBuilder.append("?");
    _stringBuilder.append(" OR category IN (");
    final int _inputSize = categories.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append("))");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND ((");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL) OR (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL) OR (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL) OR (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL) ");
    _stringBuilder.append("\n");
    _stringBuilder.append("            OR ");
    _stringBuilder.append("\n");
    _stringBuilder.append("            (");
    _stringBuilder.append("\n");
    _stringBuilder.append("                (");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    ((location_latitude - ");
    _stringBuilder.append("?");
    _stringBuilder.append(") * (location_latitude - ");
    _stringBuilder.append("?");
    _stringBuilder.append("))/(");
    _stringBuilder.append("?");
    _stringBuilder.append(" * ");
    _stringBuilder.append("?");
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    + ((location_longitude - ");
    _stringBuilder.append("?");
    _stringBuilder.append(") * (location_longitude - ");
    _stringBuilder.append("?");
    _stringBuilder.append("))/(");
    _stringBuilder.append("?");
    _stringBuilder.append(" * ");
    _stringBuilder.append("?");
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("                ) < 1.0");
    _stringBuilder.append("\n");
    _stringBuilder.append("            )");
    _stringBuilder.append("\n");
    _stringBuilder.append("            )");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL OR");
    _stringBuilder.append("\n");
    _stringBuilder.append("                (");
    _stringBuilder.append("\n");
    _stringBuilder.append("                keyword_search_column LIKE ('%' || ");
    _stringBuilder.append("?");
    _stringBuilder.append(" || '%')");
    _stringBuilder.append("\n");
    _stringBuilder.append("    ");
    _stringBuilder.append("\n");
    _stringBuilder.append("                AND (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL OR");
    _stringBuilder.append("\n");
    _stringBuilder.append("                        (");
    _stringBuilder.append("\n");
    _stringBuilder.append("                        keyword_search_column LIKE ('%' || ");
    _stringBuilder.append("?");
    _stringBuilder.append(" || '%')");
    _stringBuilder.append("\n");
    _stringBuilder.append("    ");
    _stringBuilder.append("\n");
    _stringBuilder.append("                        AND (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL OR");
    _stringBuilder.append("\n");
    _stringBuilder.append("                                keyword_search_column LIKE ('%' || ");
    _stringBuilder.append("?");
    _stringBuilder.append(" || '%')");
    _stringBuilder.append("\n");
    _stringBuilder.append("                            )");
    _stringBuilder.append("\n");
    _stringBuilder.append("                        )");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    )");
    _stringBuilder.append("\n");
    _stringBuilder.append("                )");
    _stringBuilder.append("\n");
    _stringBuilder.append("            )");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL OR user_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("             ORDER BY date_pub DESC");
    final String _sql = _stringBuilder.toString();
    // Same 26 + n argument layout as filterNewest; with no categories the statement takes 26
    // arguments.
    final int _argCount = 26 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (segment == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, segment);
    }
    _argIndex = 2;
    final int _tmp = seen ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    final int _tmp_1 = reserved ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp_1);
    _argIndex = 4;
    final int _tmp_2 = bookmark ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp_2);
    _argIndex = 5;
    final int _tmp_3 = contacted ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp_3);
    _argIndex = 6;
    final int _tmp_4 = filterByCategory ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp_4);
    int _argIndex_1 = 6 + 1;
    for (Integer _item : categories) {
      if (_item == null) {
        _statement.bindNull(_argIndex_1);
      } else {
        _statement.bindLong(_argIndex_1, _item);
      }
      _argIndex_1 ++;
    }
    _argIndex = 7 + _inputSize;
    if (latitudeRadius == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, latitudeRadius);
    }
    _argIndex = 8 + _inputSize;
    if (longitudeRadius == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, longitudeRadius);
    }
    _argIndex = 9 + _inputSize;
    if (centerLatitude == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, centerLatitude);
    }
    _argIndex = 10 + _inputSize;
    if (centerLongitude == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, centerLongitude);
    }
    _argIndex = 11 + _inputSize;
    if (centerLatitude == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, centerLatitude);
    }
    _argIndex = 12 + _inputSize;
    if (centerLatitude == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, centerLatitude);
    }
    _argIndex = 13 + _inputSize;
    if (latitudeRadius == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, latitudeRadius);
    }
    _argIndex = 14 + _inputSize;
    if (latitudeRadius == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, latitudeRadius);
    }
    _argIndex = 15 + _inputSize;
    if (centerLongitude == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, centerLongitude);
    }
    _argIndex = 16 + _inputSize;
    if (centerLongitude == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, centerLongitude);
    }
    _argIndex = 17 + _inputSize;
    if (longitudeRadius == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, longitudeRadius);
    }
    _argIndex = 18 + _inputSize;
    if (longitudeRadius == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, longitudeRadius);
    }
    _argIndex = 19 + _inputSize;
    if (keyword1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword1);
    }
    _argIndex = 20 + _inputSize;
    if (keyword1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword1);
    }
    _argIndex = 21 + _inputSize;
    if (keyword2 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword2);
    }
    _argIndex = 22 + _inputSize;
    if (keyword2 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword2);
    }
    _argIndex = 23 + _inputSize;
    if (keyword3 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword3);
    }
    _argIndex = 24 + _inputSize;
    if (keyword3 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword3);
    }
    _argIndex = 25 + _inputSize;
    if (def == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, def);
    }
    _argIndex = 26 + _inputSize;
    if (def == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, def);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each row becomes one AdIdWithPublicationDate, in the cursor's date_pub DESC order.
      final List<AdIdWithPublicationDate> _result = new ArrayList<AdIdWithPublicationDate>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final int _tmpId;
        // Column 0 is ad_id and column 1 is date_pub, fixed by the SELECT order.
        _tmpId = _cursor.getInt(0);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(1);
        _result.add(new AdIdWithPublicationDate(_tmpId,_tmpDate));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts Ad rows owned by one user in one segment, reading the base table rather than AdView.
   */
  @Override
  public int countAds(final String segment, final int userId) {
    final String _sql = "SELECT COUNT(*) FROM Ad WHERE user_id = ? AND segment = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // userId takes slot 1 and segment slot 2, the reverse of the method's parameter order, to
    // match the SQL text.
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    if (segment == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, segment);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) returns one row even when nothing matches, so the result normally comes from that
      // row; the 0 fallback covers only an empty cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reports no Room type converters for this DAO. The images conversion is done by the converter
   * field directly, in the binders and in findAd.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
