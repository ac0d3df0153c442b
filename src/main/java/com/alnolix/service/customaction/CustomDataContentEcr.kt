/*
 * Holds one named piece of custom content with an optional processor name, and moves it across
 * Android parcels by packing all three fields into a single Bundle. writeToParcel stores the
 * Bundle under fixed string keys. readFromParcel, reached through the Parcel constructor from
 * CREATOR, reads the Bundle back by those same keys, so the key names must match on both sides.
 * equals, hashCode and toString all work from the same three fields.
 */
package com.alnolix.service.customaction

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

/**
 * Named custom data content, carried inside a payment transaction's data.
 */
class CustomDataContentEcr: Parcelable {

    /** Processor name. */
    var processorName: String? = null

    /** Data name. */
    var name: String = ""

    /** Data content. */
    var content: String = ""

    constructor() { }

    /**
     * Runs the no-argument constructor first, so all fields hold their defaults until
     * readFromParcel overwrites them.
     */
    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }

    /**
     * Read parcel's data
     */
    fun readFromParcel(parcel: Parcel): Bundle {
        // The whole object travels as one Bundle, so a missing Bundle leaves nothing to read and
        // is reported with IllegalStateException.
        val bundle = parcel.readBundle(javaClass.classLoader)
            ?: throw IllegalStateException("Bundle not present")

        processorName = bundle.getString("processorName")
        name = "${bundle.getString("name")}"
        content = "${bundle.getString("content")}"
        // Returns the Bundle it read so the caller can see its keys beyond the three fields.
        return bundle
    }

    /**
     * Write values into an output parcel
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes the keys "processorName", "name" and "content", which readFromParcel reads back.
        parcel.writeBundle(Bundle().apply {
            putString("processorName", processorName)
            putString("name", name)
            putString("content", content)
        })
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        return when {
            other === this -> true
            other is CustomDataContentEcr ->
                other.processorName == processorName && other.name == name && other.content == content
            else -> false
        }
    }

    override fun hashCode(): Int {
        return Objects.hash(processorName, name, content)
    }

    override fun toString(): String {
        val notNullStr = StringBuilder("objRef=[${super.toString()}]")
        // Appends a "\nname=[value]" line only for a non-null value, so only a null processorName
        // can be left out here.
        fun appendWithName(value: Any?, name: String) = value?.let {
            notNullStr.append("\n$name=[$it]")
        }
        appendWithName(processorName, "processorName")
        appendWithName(name, "name")
        appendWithName(content, "content")
        return notNullStr.toString()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CustomDataContentEcr> = object : Parcelable.Creator<CustomDataContentEcr> {
            /** Create a CustomDataContentEcr from parcel. */
            override fun createFromParcel(parcelIn: Parcel): CustomDataContentEcr {
                // Delegates to the Parcel constructor, which throws if the parcel holds no Bundle.
                return CustomDataContentEcr(parcelIn)
            }

            /** Create an array of CustomDataContentEcr. */
            override fun newArray(size: Int): Array<CustomDataContentEcr?> {
                return arrayOfNulls(size)
            }
        }
    }

}
