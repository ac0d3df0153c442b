package com.alnolix.android.device.printer.api

import android.os.Parcel
import android.os.Parcelable

class PrintOptions(@JvmField val alignment: Int, @JvmField val scaling: Int) : Parcelable {

    /**
     * Parcelable constructor.
     * @param parcel the parcel.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt())

    /**
     * Parcelable writer.
     * @param parcel the parcel.
     * @param flags the flags.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(alignment)
        parcel.writeInt(scaling)
    }

    /**
     * Parcel flags.
     * @return always 0
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * The creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PrintOptions> = object : Parcelable.Creator<PrintOptions> {
            override fun createFromParcel(parcel: Parcel): PrintOptions {
                return PrintOptions(parcel)
            }

            override fun newArray(size: Int): Array<PrintOptions?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Overridden per rules of kotlin data class.
     * @param other the object to compare with.
     * @return true if equal, false otherwise.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PrintOptions) return false

        if (alignment != other.alignment) return false
        if (scaling != other.scaling) return false

        return true
    }

    /**
     * Overridden per rules of kotlin data class.
     * @return the hashcode, which is the hashcode of the properties combined together in order
     */
    override fun hashCode(): Int {
        var result = alignment
        result = 31 * result + scaling
        return result
    }

    /**
     * Overridden per rules of kotlin data class.
     * @return the string representation of this object.
     */
    override fun toString(): String {
        return "PrintOptions(alignment=$alignment, scaling=$scaling)"
    }


}
