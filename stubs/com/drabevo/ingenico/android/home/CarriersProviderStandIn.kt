/*
 * Stand-in for the system telephony provider (authority "telephony"): content://telephony/carriers
 * keeps the inserted APN rows with an _id and answers queries by row (carriers/<_id>) and by apn;
 * content://telephony/carriers/preferapn takes the preferred row's apn_id.
 */
package com.drabevo.ingenico.android.home

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class CarriersProviderStandIn : ContentProvider() {
    val rows = mutableListOf<ContentValues>()
    var preferredApnId: Int? = null

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values).apply { put("_id", rows.size + 1) }
        rows.add(row)
        return ContentUris.withAppendedId(uri, row.getAsLong("_id"))
    }

    /** Rows with the _id that the uri ends in and the apn that is the first selection argument; either may be left out. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = arrayOf("_id", "name", "apn", "mcc", "mnc", "numeric", "type")
        val cursor = MatrixCursor(columns)
        val id = uri.lastPathSegment?.toIntOrNull()
        rows.filter { (id == null || it.getAsInteger("_id") == id) && (selectionArgs == null || it.getAsString("apn") == selectionArgs[0]) }
            .forEach { row -> cursor.addRow(columns.map { row.get(it) }) }
        return cursor
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        if (uri.lastPathSegment != "preferapn") return 0
        preferredApnId = values?.getAsInteger("apn_id")
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun getType(uri: Uri): String? = null
}
