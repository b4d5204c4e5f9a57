/*
 * Declares the Room database over five entities at schema version 2 and builds it through create
 * with the version 1 to 2 migration registered, so an existing version 1 file is upgraded instead
 * of being rejected.
 */
package sk.fennorix.dzo.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import ad.store.Ad
import ad.store.AdDao
import ad.store.AdFilterEntity
import ad.store.AdFilterDao
import ad.store.ContactedAds
import ad.store.Favourite
import ad.store.Seen

@Database(entities = [Ad::class, AdFilterEntity::class, Seen::class, Favourite::class, ContactedAds::class], version = 2)
abstract class AppDatabase : RoomDatabase() {

    abstract val adFilterDao: AdFilterDao
    abstract fun adDao(): AdDao

    companion object {

        /**
         * Assigned in the companion init block, which runs before create can be called.
         */
        private val migration1To2: Migration

        fun create(context: Context, name: String): AppDatabase {
            return Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                name
            )
                .addMigrations(migration1To2)
                .build()
        }

        init {
            // Adds the ContactedAds table and recreates AdView with the contacted columns
            migration1To2 = object : Migration(1, 2) {

                override fun migrate(database: SupportSQLiteDatabase) {
                    database.run {

                        beginTransaction()

                        // Composite key: the same ad id may be stored once per segment.
                        execSQL("CREATE TABLE IF NOT EXISTS `ContactedAds` (`id` INTEGER NOT NULL, `segment` TEXT NOT NULL, `byPhone` INTEGER NOT NULL, PRIMARY KEY(`id`, `segment`))")
                        execSQL("CREATE INDEX index_ContactedAds_segment ON `ContactedAds`(segment)")
                        execSQL("CREATE INDEX index_ContactedAds_id ON `ContactedAds`(id)")

                        // SQLite cannot alter a view, so AdView is dropped and then created again
                        // with the added columns.
                        execSQL("DROP VIEW `AdView`")
                        // The left joins keep every Ad row; each of the three flags is 0 or 1
                        // depending on whether a match in the same segment exists, and
                        // contactedByPhone is null when the ad was not contacted.
                        execSQL("CREATE VIEW `AdView` AS SELECT Ad.*, (Seen.id IS NOT NULL) as seen, (Favourite.id IS NOT NULL) as favourite, (ContactedAds.id is NOT NULL) as contacted, ContactedAds.byPhone as contactedByPhone FROM Ad \nLEFT JOIN Seen ON Ad.ad_id = Seen.id AND Seen.segment = Ad.segment\nLEFT JOIN Favourite ON Ad.ad_id = Favourite.id AND Ad.segment = Favourite.segment\nLEFT JOIN ContactedAds ON Ad.ad_id = ContactedAds.id AND Ad.segment = ContactedAds.segment")

                        // Marks the work as committed; endTransaction without this call would roll
                        // the whole migration back.
                        setTransactionSuccessful()
                        endTransaction()
                    }
                }
            }
        }
    }
}
