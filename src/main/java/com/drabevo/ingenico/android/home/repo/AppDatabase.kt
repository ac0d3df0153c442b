/*
 * Declares the Room database holding pin_table and gives out one shared instance of it.
 */
package com.drabevo.ingenico.android.home.repo

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.drabevo.ingenico.android.home.dao.PinDao
import com.drabevo.ingenico.android.home.entity.PinEntity

@Database(entities = [PinEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun pinDao(): PinDao

    companion object {
        /**
         * Volatile makes an instance built by one thread visible to the unlocked read in another.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /** One database per process, opened on first use. */
        fun getDatabase(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // The second check inside the lock stops two racing threads from both building a
                // database; applicationContext keeps an Activity from being held.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "app_database"
                ).build().also { instance = it }
            }
    }
}
