package com.alnolix.service.batch

import android.os.Parcel
import android.os.Parcelable

/**
 * Definition of a batch close request.
 */
class BatchCloseRequest(

    /**
     * The terminal id.
     */
    @JvmField
    var tid: String = "",

    /**
     * The set of acquirers to include in the batch close transaction.
     */
    @JvmField
    var types: Set<String> = emptySet()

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
        tid = parcel.readString().orEmpty()
        types = parcel.createStringArrayList()?.toSet() ?: emptySet()
    }

    /**
     * Parcelable writer.
     * @param dest the parcel.
     * @param flags the parcel flags.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(tid)
        dest.writeStringList(types.toList())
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
        if (other !is BatchCloseRequest) return false

        if (tid != other.tid) return false
        if (types != other.types) return false

        return true
    }

    /**
     * Overridden per rules of kotlin data class.
     * @return the hashcode, which is the hashcode of the properties combined together in order
     */
    override fun hashCode(): Int {
        var result = tid.hashCode()
        result = 31 * result + types.hashCode()
        return result
    }

    /**
     * Overridden per rules of kotlin data class.
     * @return the string representation of this object.
     */
    override fun toString(): String {
        return "BatchCloseRequest(tid=$tid, types=$types)"
    }

    companion object {
        /**
         * The creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<BatchCloseRequest> = object : Parcelable.Creator<BatchCloseRequest> {
            override fun createFromParcel(parcel: Parcel): BatchCloseRequest {
                return BatchCloseRequest(parcel)
            }

            override fun newArray(size: Int): Array<BatchCloseRequest?> {
                return arrayOfNulls(size)
            }
        }
    }

}
