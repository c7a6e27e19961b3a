/*
 * Declares the Room database of photos, collections and photo relations plus the swipe-mark view,
 * and hands out one shared instance built on first call.
 */
package com.lorletia.swipenow.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [PhotoEntity::class, CollectionEntity::class, PhotoRelationEntity::class],
    views = [PhotoSwipeMark::class],
    version = 1,
    exportSchema = false
)
abstract class SwipeNowDatabase : RoomDatabase() {
    abstract fun photoDao(): PhotoDao
    abstract fun collectionDao(): CollectionDao
    abstract fun photoRelationDao(): PhotoRelationDao

    companion object {
        @Volatile
        private var instance: SwipeNowDatabase? = null

        /**
         * The second null check inside synchronized stops two racing threads from each building a
         * database.
         */
        fun get(context: Context): SwipeNowDatabase =
            instance ?: synchronized(this) {
                // Uses applicationContext so the singleton does not hold an Activity; a schema
                // version change without migrations drops and recreates all tables.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    SwipeNowDatabase::class.java,
                    "swipenow.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
    }
}
