package com.drabevo.ingenico.android.home.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The stored PIN hash. There is one row, id 1, which is the row PinDao.getPinHash reads.
 */
@Entity(tableName = "pin_table")
data class PinEntity(
    @PrimaryKey val id: Int = 1,
    val pinHash: String
)
