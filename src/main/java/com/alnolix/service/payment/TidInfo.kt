package com.alnolix.service.payment

import android.os.Parcel
import android.os.Parcelable

/**
 * Class containing a TID and its associated business name.
 */
data class TidInfo(

    /** POS terminal number (TID). */
    var tid: String = "",

    /** Business name associated with the TID. */
    var businessName: String? = null

): Parcelable {

    /**
     * Starts from the defaults, then reads tid and businessName in the same order writeToParcel
     * writes them.
     */
    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }

    /**
     * Read parcel's data
     */
    fun readFromParcel(parcel: Parcel) {
        // A missing tid becomes an empty string, which keeps tid non-null. businessName may stay
        // null.
        tid = parcel.readString() ?: ""
        businessName = parcel.readString()
    }

    /**
     * Write values into an output parcel
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Order must match readFromParcel. The data class equals compares both fields.
        dest.writeString(tid)
        dest.writeString(businessName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TidInfo> = object : Parcelable.Creator<TidInfo> {
            override fun createFromParcel(parcel: Parcel): TidInfo {
                return TidInfo(parcel)
            }

            override fun newArray(size: Int): Array<TidInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
