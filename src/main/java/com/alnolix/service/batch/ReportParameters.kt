package com.alnolix.service.batch

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

class ReportParameters(
    @JvmField var _tid: String = "",
    @JvmField var _type: String = "SHORT"
) : Parcelable {

    /**
     * Parcelable constructor.
     * @param parcel the parcel.
     */
    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }

    /**
     * Reads the contents from the parcel.
     * @param parcel the parcel
     */
    fun readFromParcel(parcel: Parcel) {
        with(parcel.readBundle(Bundle::class.java.classLoader) ?: Bundle.EMPTY) {
            _tid = getString("extra_tid") ?: ""
            _type = getString("extra_report_type") ?: "SHORT"
        }
    }

    /**
     * Parcelable writer.
     * @param dest the parcel.
     * @param flags the parcel flags.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeBundle(Bundle().apply {
            putString("extra_tid", _tid)
            putString("extra_report_type", _type)
        })
    }

    /**
     * Parcel flags.
     * @return always 0
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Overridden per rules of kotlin data class.
     * @param other the object to compare with.
     * @return true if equal, false otherwise.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReportParameters) return false

        if (_tid != other._tid) return false
        if (_type != other._type) return false

        return true
    }

    /**
     * Overridden per rules of kotlin data class.
     * @return the hashcode, which is the hashcode of the properties combined together in order
     */
    override fun hashCode(): Int {
        var result = _tid.hashCode()
        result = 31 * result + _type.hashCode()
        return result
    }

    /**
     * Overridden per rules of kotlin data class.
     * @return the string representation of this object.
     */
    override fun toString(): String {
        return "ReportParameters(_tid=$_tid, _type=$_type)"
    }

    companion object {
        /**
         * The creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ReportParameters> = object : Parcelable.Creator<ReportParameters> {
            override fun createFromParcel(parcel: Parcel): ReportParameters {
                return ReportParameters(parcel)
            }

            override fun newArray(size: Int): Array<ReportParameters?> {
                return arrayOfNulls(size)
            }
        }
    }

}
