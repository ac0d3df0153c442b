/*
 * Reads and writes the single stored PIN hash: savePin replaces the row with the same id, and
 * getPinHash returns null until one is saved.
 */
package com.drabevo.ingenico.android.home.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.drabevo.ingenico.android.home.entity.PinEntity

@Dao
interface PinDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePin(pin: PinEntity)

    @Query("SELECT pinHash FROM pin_table WHERE id = 1")
    suspend fun getPinHash(): String?
}
