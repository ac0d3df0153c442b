/*
 * Builds the SQLite side of AppDatabase. createOpenHelper gives the configured open-helper factory
 * a callback that creates and drops pin_table and starts the invalidation tracker on open. pinDao
 * hands out one lazily made PinDao_Impl, and clearAllTables empties pin_table inside a
 * transaction.
 */
package com.drabevo.ingenico.android.home.repo;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.drabevo.ingenico.android.home.dao.PinDao;
import com.drabevo.ingenico.android.home.dao.PinDao_Impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Room's generated database class for AppDatabase, kept as source like PinDao_Impl. Room finds it
 * by name when AppDatabase is built.
 */
public final class AppDatabase_Impl extends AppDatabase {
    private volatile PinDao _pinDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
        // The 1 passed to Delegate is the schema version and matches version = 1 on AppDatabase.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(final SupportSQLiteDatabase db) {
                // id is the primary key, so savePin with REPLACE overwrites the row with the same
                // id; pinHash NOT NULL mirrors the non-null Kotlin property.
                db.execSQL("CREATE TABLE IF NOT EXISTS `pin_table` (`id` INTEGER NOT NULL, `pinHash` TEXT NOT NULL, PRIMARY KEY(`id`))");
            }

            @Override
            public void dropAllTables(final SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `pin_table`");
            }

            @Override
            public void onCreate(final SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(final SupportSQLiteDatabase db) {
                // Keeping the opened database and starting the tracker here lets Room notify
                // observers when pin_table changes.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }
        }, "pin_table_v1");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<>(0), "pin_table");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread, since the delete below runs synchronously.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete commits only if setTransactionSuccessful is reached before
            // endTransaction.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `pin_table`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        _typeConvertersMap.put(PinDao.class, PinDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public PinDao pinDao() {
        // The DAO is checked once without the lock and again inside it, so two threads can't both
        // create a PinDao_Impl. The volatile field lets the unlocked read see the finished object.
        if (_pinDao != null) {
            return _pinDao;
        }
        synchronized (this) {
            if (_pinDao == null) {
                _pinDao = new PinDao_Impl(this);
            }
            return _pinDao;
        }
    }
}
