/*
 * Implements PIN storage on a Room database, backed by pin_table. savePin writes a PinEntity
 * through an insert adapter inside a database transaction. getPinHash reads the hash of the row
 * whose id is 1. Both run their Callable through CoroutinesRoom.execute and return through the
 * given Continuation.
 */
package com.drabevo.ingenico.android.home.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.drabevo.ingenico.android.home.entity.PinEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class PinDao_Impl implements PinDao {
    public final RoomDatabase __db;

    public final EntityInsertionAdapter __insertionAdapterOfPinEntity;

    public PinDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPinEntity = new EntityInsertionAdapter<PinEntity>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE makes a second save with the same id overwrite the earlier row
                // instead of failing.
                return "INSERT OR REPLACE INTO `pin_table` (`id`,`pinHash`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PinEntity value) {
                // Bind positions are 1-based and follow the column list: id first, then pinHash.
                stmt.bindLong(1, value.getId());
                stmt.bindString(2, value.getPinHash());
            }
        };
    }

    @Override
    public Object savePin(final PinEntity pin, Continuation<? super Unit> continuation) {
        // The true flag marks this work as a transaction, matching the begin and end calls below.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call()
                    throws Exception {
                __db.beginTransaction();
                try {
                    __insertionAdapterOfPinEntity.insert(pin);
                    // Without this mark, endTransaction rolls the insert back.
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object getPinHash(Continuation<? super String> continuation) {
        // Only the row with id 1 is read, so a PIN saved under any other id is never returned.
        final String _sql = "SELECT pinHash FROM pin_table WHERE id = 1";
        // The query has no placeholders, so zero bind arguments are acquired.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
            @Override
            public String call()
                    throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final String _result;
                    // An empty table and a NULL pinHash both yield null, so callers cannot tell
                    // these two cases apart.
                    if (_cursor.moveToFirst()) {
                        if (_cursor.isNull(0)) {
                            _result = null;
                        } else {
                            _result = _cursor.getString(0);
                        }
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    // Releases the pooled query object after the cursor is closed, on success or
                    // on failure.
                    _statement.release();
                }
            }
        }, continuation);
    }

    /**
     * No type converters are needed, since both columns map to plain long and string values.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
