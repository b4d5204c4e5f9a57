/*
 * Builds, checks and opens the SQLite schema for the ad store through Room. The open-helper
 * delegate creates five tables and the AdView view on a fresh file, compares an existing file
 * against the expected columns, indices and view SQL, and passes create, open and
 * destructive-migration events on to any registered callbacks. clearAllTables empties every table
 * in one transaction, then checkpoints and vacuums the file. The invalidation tracker is told
 * which tables feed AdView, so observers of the view are notified when any of them changes. Each
 * DAO accessor builds its DAO once, on first use, and keeps it in a volatile field guarded by the
 * instance lock.
 */
package sk.fennorix.dzo.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.ViewInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ad.store.AdDao;
import ad.store.AdDaoImpl;
import ad.store.AdFilterDao;
import ad.store.FilterDaoImpl;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Filled on the first adDao() call and reused afterwards. volatile lets a thread that reads it
   * non-null outside the lock see a fully built object.
   */
  private volatile AdDao adDao;

  /**
   * Filled by getAdFilterDao under the same publication rule as adDao.
   */
  private volatile AdFilterDao filterDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration cfg) {
    // The 2 is the schema version that RoomOpenHelper compares with the stored version to decide
    // whether to create, migrate or validate.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(cfg, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        // The primary key is (ad_id, segment), so one ad_id can appear once in each segment.
        // title, description, city and user_name use NOCASE, so SQLite compares and sorts them
        // ignoring ASCII case.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Ad` (`rowIndex` INTEGER NOT NULL, `ad_id` INTEGER NOT NULL, `segment` TEXT NOT NULL, `category` INTEGER NOT NULL, `title` TEXT COLLATE NOCASE, `description` TEXT COLLATE NOCASE, `city` TEXT COLLATE NOCASE, `region` TEXT, `phone` TEXT, `location_latitude` REAL, `location_longitude` REAL, `location_address` TEXT, `date_pub` INTEGER NOT NULL, `user_id` INTEGER, `user_name` TEXT COLLATE NOCASE, `reserved` INTEGER, `images` TEXT NOT NULL, `link` TEXT, `keyword_search_column` TEXT, `archived` INTEGER, `email` TEXT, `published` INTEGER, PRIMARY KEY(`ad_id`, `segment`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Ad_ad_id` ON `Ad` (`ad_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Ad_segment` ON `Ad` (`segment`)");
        // AUTOINCREMENT makes SQLite hand out a new id for each inserted filter and never reuse an
        // id after a delete.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AdFilter` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `segment` TEXT NOT NULL, `categories` TEXT, `keyword1` TEXT, `keyword2` TEXT, `keyword3` TEXT, `center_lat` REAL, `center_lng` REAL, `radius_lat` REAL, `radius_lng` REAL, `location_name` TEXT, `enabled` INTEGER NOT NULL)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_AdFilter_segment` ON `AdFilter` (`segment`)");
        // Seen, Favourite and ContactedAds use the same (id, segment) key shape as Ad, so each one
        // holds at most one row per ad.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Seen` (`id` INTEGER NOT NULL, `segment` TEXT NOT NULL, PRIMARY KEY(`id`, `segment`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Favourite` (`id` INTEGER NOT NULL, `segment` TEXT NOT NULL, PRIMARY KEY(`id`, `segment`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Favourite_id` ON `Favourite` (`id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Favourite_segment` ON `Favourite` (`segment`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ContactedAds` (`id` INTEGER NOT NULL, `segment` TEXT NOT NULL, `byPhone` INTEGER NOT NULL, PRIMARY KEY(`id`, `segment`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_ContactedAds_id` ON `ContactedAds` (`id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_ContactedAds_segment` ON `ContactedAds` (`segment`)");
        // Each LEFT JOIN matches on the full primary key of its right-hand table, so every Ad row
        // gives exactly one view row. Example: ad 5 with a Favourite row but no Seen or
        // ContactedAds row reads seen=0, favourite=1, contacted=0 and contactedByPhone=NULL.
        _db.execSQL("CREATE VIEW `AdView` AS SELECT Ad.*, (Seen.id IS NOT NULL) as seen, (Favourite.id IS NOT NULL) as favourite, (ContactedAds.id is NOT NULL) as contacted, ContactedAds.byPhone as contactedByPhone FROM Ad \nLEFT JOIN Seen ON Ad.ad_id = Seen.id AND Seen.segment = Ad.segment\nLEFT JOIN Favourite ON Ad.ad_id = Favourite.id AND Ad.segment = Favourite.segment\nLEFT JOIN ContactedAds ON Ad.ad_id = ContactedAds.id AND Ad.segment = ContactedAds.segment");
        // Room reads this hash on later opens to detect a schema that does not match this code.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f9a1d61adf1d284217fb0f05d8a69017')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        // Drops all five tables and the view, then tells the callbacks that the data was discarded
        // rather than migrated.
        _db.execSQL("DROP TABLE IF EXISTS `Ad`");
        _db.execSQL("DROP TABLE IF EXISTS `AdFilter`");
        _db.execSQL("DROP TABLE IF EXISTS `Seen`");
        _db.execSQL("DROP TABLE IF EXISTS `Favourite`");
        _db.execSQL("DROP TABLE IF EXISTS `ContactedAds`");
        _db.execSQL("DROP VIEW IF EXISTS `AdView`");
        // mCallbacks is null when no callback was registered. Every loop in this delegate checks
        // for that before indexing.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          final int _size = AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(final SupportSQLiteDatabase _db) {
        if (AppDatabase_Impl.this.mCallbacks != null) {
          final int _size = AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        // The connection is stored and the invalidation tracker is set up on it before user
        // callbacks run, so the callbacks get a database that is already tracked.
        AppDatabase_Impl.this.mDatabase = _db;
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          final int _size = AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase _db) {
        // Removes Room's FTS sync triggers before migrations start.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
        // Each TableInfo.Column takes the name, affinity, not-null flag, primary-key position (0
        // means not in the key), default value and a source marker. ad_id at 1 and segment at 2
        // match the PRIMARY KEY(`ad_id`, `segment`) order.
        final HashMap<String, TableInfo.Column> _columnsAd = new HashMap<String, TableInfo.Column>(22);
        _columnsAd.put("rowIndex", new TableInfo.Column("rowIndex", "INTEGER", true, 0, null, 1));
        _columnsAd.put("ad_id", new TableInfo.Column("ad_id", "INTEGER", true, 1, null, 1));
        _columnsAd.put("segment", new TableInfo.Column("segment", "TEXT", true, 2, null, 1));
        _columnsAd.put("category", new TableInfo.Column("category", "INTEGER", true, 0, null, 1));
        _columnsAd.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
        _columnsAd.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
        _columnsAd.put("city", new TableInfo.Column("city", "TEXT", false, 0, null, 1));
        _columnsAd.put("region", new TableInfo.Column("region", "TEXT", false, 0, null, 1));
        _columnsAd.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, 1));
        _columnsAd.put("location_latitude", new TableInfo.Column("location_latitude", "REAL", false, 0, null, 1));
        _columnsAd.put("location_longitude", new TableInfo.Column("location_longitude", "REAL", false, 0, null, 1));
        _columnsAd.put("location_address", new TableInfo.Column("location_address", "TEXT", false, 0, null, 1));
        _columnsAd.put("date_pub", new TableInfo.Column("date_pub", "INTEGER", true, 0, null, 1));
        _columnsAd.put("user_id", new TableInfo.Column("user_id", "INTEGER", false, 0, null, 1));
        _columnsAd.put("user_name", new TableInfo.Column("user_name", "TEXT", false, 0, null, 1));
        _columnsAd.put("reserved", new TableInfo.Column("reserved", "INTEGER", false, 0, null, 1));
        _columnsAd.put("images", new TableInfo.Column("images", "TEXT", true, 0, null, 1));
        _columnsAd.put("link", new TableInfo.Column("link", "TEXT", false, 0, null, 1));
        _columnsAd.put("keyword_search_column", new TableInfo.Column("keyword_search_column", "TEXT", false, 0, null, 1));
        _columnsAd.put("archived", new TableInfo.Column("archived", "INTEGER", false, 0, null, 1));
        _columnsAd.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
        _columnsAd.put("published", new TableInfo.Column("published", "INTEGER", false, 0, null, 1));
        // Ad has no foreign keys. The empty set still takes part in equals, so any foreign key
        // found on disk fails validation.
        final HashSet<TableInfo.ForeignKey> _foreignKeysAd = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAd = new HashSet<TableInfo.Index>(2);
        _indicesAd.add(new TableInfo.Index("index_Ad_ad_id", false, Arrays.asList("ad_id"), Arrays.asList("ASC")));
        _indicesAd.add(new TableInfo.Index("index_Ad_segment", false, Arrays.asList("segment"), Arrays.asList("ASC")));
        final TableInfo _infoAd = new TableInfo("Ad", _columnsAd, _foreignKeysAd, _indicesAd);
        // Reads the live table definition from the open file. equals then compares columns,
        // foreign keys and indices against the expected TableInfo.
        final TableInfo _existingAd = TableInfo.read(_db, "Ad");
        if (!_infoAd.equals(_existingAd)) {
          // Stops at the first mismatch. The message names the table and dumps the expected and
          // found definitions.
          return new RoomOpenHelper.ValidationResult(false, "Ad(sk.fennorix.dzo.database.Ad).\n"
                  + " Expected:\n" + _infoAd + "\n"
                  + " Found:\n" + _existingAd);
        }
        final HashMap<String, TableInfo.Column> _columnsAdFilter = new HashMap<String, TableInfo.Column>(12);
        // id is the only key column, so its position is 1. segment is indexed but not part of the
        // key.
        _columnsAdFilter.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsAdFilter.put("segment", new TableInfo.Column("segment", "TEXT", true, 0, null, 1));
        _columnsAdFilter.put("categories", new TableInfo.Column("categories", "TEXT", false, 0, null, 1));
        _columnsAdFilter.put("keyword1", new TableInfo.Column("keyword1", "TEXT", false, 0, null, 1));
        _columnsAdFilter.put("keyword2", new TableInfo.Column("keyword2", "TEXT", false, 0, null, 1));
        _columnsAdFilter.put("keyword3", new TableInfo.Column("keyword3", "TEXT", false, 0, null, 1));
        _columnsAdFilter.put("center_lat", new TableInfo.Column("center_lat", "REAL", false, 0, null, 1));
        _columnsAdFilter.put("center_lng", new TableInfo.Column("center_lng", "REAL", false, 0, null, 1));
        _columnsAdFilter.put("radius_lat", new TableInfo.Column("radius_lat", "REAL", false, 0, null, 1));
        _columnsAdFilter.put("radius_lng", new TableInfo.Column("radius_lng", "REAL", false, 0, null, 1));
        _columnsAdFilter.put("location_name", new TableInfo.Column("location_name", "TEXT", false, 0, null, 1));
        _columnsAdFilter.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAdFilter = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAdFilter = new HashSet<TableInfo.Index>(1);
        _indicesAdFilter.add(new TableInfo.Index("index_AdFilter_segment", false, Arrays.asList("segment"), Arrays.asList("ASC")));
        final TableInfo _infoAdFilter = new TableInfo("AdFilter", _columnsAdFilter, _foreignKeysAdFilter, _indicesAdFilter);
        final TableInfo _existingAdFilter = TableInfo.read(_db, "AdFilter");
        if (!_infoAdFilter.equals(_existingAdFilter)) {
          return new RoomOpenHelper.ValidationResult(false, "AdFilter(sk.fennorix.dzo.database.AdFilter).\n"
                  + " Expected:\n" + _infoAdFilter + "\n"
                  + " Found:\n" + _existingAdFilter);
        }
        final HashMap<String, TableInfo.Column> _columnsSeen = new HashMap<String, TableInfo.Column>(2);
        _columnsSeen.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsSeen.put("segment", new TableInfo.Column("segment", "TEXT", true, 2, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSeen = new HashSet<TableInfo.ForeignKey>(0);
        // Seen has no indices, unlike Favourite and ContactedAds. Any index added on disk would
        // make this check fail.
        final HashSet<TableInfo.Index> _indicesSeen = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSeen = new TableInfo("Seen", _columnsSeen, _foreignKeysSeen, _indicesSeen);
        final TableInfo _existingSeen = TableInfo.read(_db, "Seen");
        if (!_infoSeen.equals(_existingSeen)) {
          return new RoomOpenHelper.ValidationResult(false, "Seen(sk.fennorix.dzo.database.Seen).\n"
                  + " Expected:\n" + _infoSeen + "\n"
                  + " Found:\n" + _existingSeen);
        }
        final HashMap<String, TableInfo.Column> _columnsFavourite = new HashMap<String, TableInfo.Column>(2);
        _columnsFavourite.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsFavourite.put("segment", new TableInfo.Column("segment", "TEXT", true, 2, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFavourite = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFavourite = new HashSet<TableInfo.Index>(2);
        _indicesFavourite.add(new TableInfo.Index("index_Favourite_id", false, Arrays.asList("id"), Arrays.asList("ASC")));
        _indicesFavourite.add(new TableInfo.Index("index_Favourite_segment", false, Arrays.asList("segment"), Arrays.asList("ASC")));
        final TableInfo _infoFavourite = new TableInfo("Favourite", _columnsFavourite, _foreignKeysFavourite, _indicesFavourite);
        final TableInfo _existingFavourite = TableInfo.read(_db, "Favourite");
        if (!_infoFavourite.equals(_existingFavourite)) {
          return new RoomOpenHelper.ValidationResult(false, "Favourite(sk.fennorix.dzo.database.Favourite).\n"
                  + " Expected:\n" + _infoFavourite + "\n"
                  + " Found:\n" + _existingFavourite);
        }
        final HashMap<String, TableInfo.Column> _columnsContactedAds = new HashMap<String, TableInfo.Column>(3);
        _columnsContactedAds.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsContactedAds.put("segment", new TableInfo.Column("segment", "TEXT", true, 2, null, 1));
        _columnsContactedAds.put("byPhone", new TableInfo.Column("byPhone", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContactedAds = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContactedAds = new HashSet<TableInfo.Index>(2);
        _indicesContactedAds.add(new TableInfo.Index("index_ContactedAds_id", false, Arrays.asList("id"), Arrays.asList("ASC")));
        _indicesContactedAds.add(new TableInfo.Index("index_ContactedAds_segment", false, Arrays.asList("segment"), Arrays.asList("ASC")));
        final TableInfo _infoContactedAds = new TableInfo("ContactedAds", _columnsContactedAds, _foreignKeysContactedAds, _indicesContactedAds);
        final TableInfo _existingContactedAds = TableInfo.read(_db, "ContactedAds");
        if (!_infoContactedAds.equals(_existingContactedAds)) {
          return new RoomOpenHelper.ValidationResult(false, "ContactedAds(sk.fennorix.dzo.database.ContactedAds).\n"
                  + " Expected:\n" + _infoContactedAds + "\n"
                  + " Found:\n" + _existingContactedAds);
        }
        // ViewInfo compares the view name and its SQL text, so this string must stay identical to
        // the CREATE VIEW in createAllTables, including the newlines.
        final ViewInfo _view = new ViewInfo("AdView", "CREATE VIEW `AdView` AS SELECT Ad.*, (Seen.id IS NOT NULL) as seen, (Favourite.id IS NOT NULL) as favourite, (ContactedAds.id is NOT NULL) as contacted, ContactedAds.byPhone as contactedByPhone FROM Ad \nLEFT JOIN Seen ON Ad.ad_id = Seen.id AND Seen.segment = Ad.segment\nLEFT JOIN Favourite ON Ad.ad_id = Favourite.id AND Ad.segment = Favourite.segment\nLEFT JOIN ContactedAds ON Ad.ad_id = ContactedAds.id AND Ad.segment = ContactedAds.segment");
        final ViewInfo _existingAdView = ViewInfo.read(_db, "AdView");
        if (!_view.equals(_existingAdView)) {
          return new RoomOpenHelper.ValidationResult(false, "AdView(sk.fennorix.dzo.database.AdView).\n"
                  + " Expected:\n" + _view + "\n"
                  + " Found:\n" + _existingAdView);
        }
        // Reached only when all five tables and the view match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f9a1d61adf1d284217fb0f05d8a69017", "d8a0c87b2a578a1bd9949159edf9b4b3");
    // The file name comes from the Room configuration. A null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(cfg.context).name(cfg.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = cfg.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    // The writable connection is fetched before the transaction so that the checkpoint and VACUUM
    // below can use it after the transaction ends.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // The tables have no foreign keys between them, so the delete order does not matter. The
      // view holds no data of its own and needs no delete.
      _db.execSQL("DELETE FROM `Ad`");
      _db.execSQL("DELETE FROM `AdFilter`");
      _db.execSQL("DELETE FROM `Seen`");
      _db.execSQL("DELETE FROM `Favourite`");
      _db.execSQL("DELETE FROM `ContactedAds`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a DELETE throws. Without setTransactionSuccessful, all five deletes roll
      // back together.
      super.endTransaction();
      // A FULL checkpoint copies the write-ahead log into the main file. The returned cursor is
      // closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If the caller still holds an outer
      // transaction, compaction is skipped and the rows stay deleted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The schema has no FTS tables, so no shadow tables are mapped.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(1);
    final HashSet<String> _adViewTables = new HashSet<String>(4);
    _adViewTables.add("Ad");
    _adViewTables.add("Seen");
    _adViewTables.add("Favourite");
    _adViewTables.add("ContactedAds");
    // The key is the lower-cased view name. A change to Ad, Seen, Favourite or ContactedAds
    // invalidates queries on AdView. AdFilter is not part of the view and does not affect it.
    _viewTables.put("adview", _adViewTables);
    // These are the five tables whose writes the tracker records for observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Ad","AdFilter","Seen","Favourite","ContactedAds");
  }

  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // The schema declares no automatic migrations, so the returned list is empty.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration needs a spec class, so the returned set is empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation needs, so Room can check
    // that every one of them was supplied.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AdDao.class, AdDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(AdFilterDao.class, FilterDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public AdDao adDao() {
    // Fast path: once the field is set, reads take no lock.
    if (adDao != null) {
      return adDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, so two threads that both saw null outside it still create
        // only one AdDaoImpl.
        if(adDao == null) {
          adDao = new AdDaoImpl(this);
        }
        return adDao;
      }
    }
  }

  @Override
  public AdFilterDao getAdFilterDao() {
    // Same double-checked pattern as adDao. filterDao is created once, under the lock
    // on this.
    if (filterDao != null) {
      return filterDao;
    } else {
      synchronized(this) {
        if(filterDao == null) {
          filterDao = new FilterDaoImpl(this);
        }
        return filterDao;
      }
    }
  }
}
