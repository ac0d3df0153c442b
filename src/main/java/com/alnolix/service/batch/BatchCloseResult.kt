package com.alnolix.service.batch

import android.os.Parcel
import android.os.Parcelable
import com.alnolix.service.customaction.CustomDataContentEcr
import com.alnolix.service.totals.TotalsResult
import java.util.Objects

/**
 * Result from batch close transaction.
 */
class BatchCloseResult(

    private var _tid: String = "",

    private var _results: Map<String, Int> = emptyMap()

) : Parcelable {

    /**
     * The terminal id.
     */
    val tid: String
        get() = _tid

    /**
     * The result code per acquirer.
     */
    val results: Map<String, Int>
        get() = _results

    /**
     * The actual batch close data. This is the payload.
     */
    @JvmField
    var data: List<CustomDataContentEcr> = emptyList()

    /**
     * List of totals entries This is the payload
     */
    var totals: List<TotalsResult> = emptyList()
        private set

    /**
     * Parcelable constructor.
     * @param parcel the parcel.
     */
    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }

    /**
     * Parcelable writer.
     * @param dest the parcel.
     * @param flags the parcel flags.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(tid)
        dest.writeMap(results)
        dest.writeParcelableArray(data.toTypedArray(), 0)
        dest.writeParcelableArray(totals.toTypedArray(), 0)
    }

    /**
     * Reads the contents from the parcel.
     * @param parcel the parcel
     */
    fun readFromParcel(parcel: Parcel) {
        _tid = parcel.readString().orEmpty()
        with(mutableMapOf<Any?, Any?>()) {
            parcel.readMap(this, BatchCloseResult::class.java.classLoader)
            _results = map { (it.key as String) to (it.value as Int) }.toMap()
        }
        parcel.readParcelableArray(CustomDataContentEcr::class.java.classLoader)
            ?.mapTo(mutableListOf()) { it as CustomDataContentEcr }.orEmpty()
            .also {
                data = it
            }

        parcel.readParcelableArray(TotalsResult::class.java.classLoader)
            ?.mapTo(mutableListOf()) { it as TotalsResult }.orEmpty()
            .also {
                totals = it
            }
    }

    /**
     * Parcelable flags.
     * @return always 0.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcelable comparator.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return other is BatchCloseResult
                && other.tid == tid
                && other.results == results
                && other.data == data
                && other.totals == totals
    }

    /**
     * The hashCode.
     * @return the hashcode.
     */
    override fun hashCode(): Int {
        return Objects.hash(tid, results, data, totals)
    }

    /**
     * Overridden per rules of kotlin data class.
     * @return the string representation of this object.
     */
    override fun toString(): String {
        val notNullStr = StringBuilder()
        notNullStr.append("objRef=[${super.toString()}]")
        fun StringBuilder.appendWithName(value: Any?, name: String) {
            if (null != value)
                this.append("\n$name=[$value]")
        }
        notNullStr.appendWithName(tid, "tid")
        notNullStr.appendWithName(results, "results")
        data.forEach { notNullStr.append("\n").append(it) }
        totals.forEach { notNullStr.append("\n").append(it) }

        return notNullStr.toString()
    }

    companion object {
        /**
         * The creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<BatchCloseResult> = object : Parcelable.Creator<BatchCloseResult> {
            override fun createFromParcel(parcel: Parcel): BatchCloseResult {
                return BatchCloseResult(parcel)
            }

            override fun newArray(size: Int): Array<BatchCloseResult?> {
                return arrayOfNulls(size)
            }
        }

    }

}
