/*
 * Holds the state of one payment transaction and moves it across Android parcels: identifiers,
 * amounts, host reply, card details, the actions offered at the current step, extras and custom
 * content sections. writeToParcel writes every field in a fixed order. readFromParcel, called by
 * the Parcel constructor used from CREATOR, reads the fields back in exactly that order, so the
 * two methods must always change together. equals and hashCode cover the same fields and compare
 * extras by their keys and values. toString lists the non-null fields, then each extra and each
 * custom content section.
 */
package com.alnolix.service.payment

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.alnolix.service.customaction.CustomDataContentEcr
import java.math.BigDecimal
import java.util.Currency
import java.util.LinkedHashSet
import java.util.Locale
import java.util.Objects
import java.util.UUID

/**
 * Payment transaction data.
 */
class PaymentData(

    /** Unique identifier for the transaction. */
    var uuid: UUID = UUID.randomUUID(),
    /** Action. */
    var action: String = "",
    /** Amount. */
    var amount: BigDecimal = BigDecimal.ZERO,
    /** Currency. */
    var currency: Currency = Currency.getInstance(Locale.US)

) : Parcelable {

    /** POS terminal number (TID). */
    var tid: String? = null

    /** Merchant number (MID). */
    var mid: String? = null

    /** Whether transaction is online. */
    var online: Boolean = false

    /** Transaction's sequence number. */
    var transactionReference: String? = null

    /** Authorization number. */
    var authorizationCode: String? = null

    /** Response code of the host. */
    var hostResponseCode: String? = null

    /** STAN unique identifier of the transaction. */
    var stan: String? = null

    /** Date of the transaction. */
    var date: String? = null

    /** Time of the transaction. */
    var time: String? = null

    /** Mode of the capture; -1 when unknown. */
    var entryMode: Int = -1

    /** Masked card number. */
    var maskedPan: String? = null

    /** Expiry date of the card. */
    var expireDate: String? = null

    /** Cardholder name. */
    var cardholderName: String? = null

    /** Name of the application used on the card. */
    var aid: String? = null

    /** Label of the application used on the card. */
    var applicationLabel: String? = null

    /** Cardholder verification method; -1 when unknown. */
    var cvm: Int = -1

    /** Available actions for the current step. */
    val availableActions: MutableSet<String> = LinkedHashSet()

    /** Additional data linked to the transaction. */
    var extras: Bundle = Bundle()

    /** Custom data contents sections. */
    var data: List<CustomDataContentEcr> = emptyList()

    /** Transaction batch number of the transaction. */
    var batchNumber: String? = null

    /** Other amount. */
    var amountOther: BigDecimal? = null

    /**
     * Calls the primary constructor first, so readFromParcel starts from defaults: a fresh random
     * uuid that it overwrites and an empty availableActions set that it fills.
     */
    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }

    /** Writes the [PaymentData] contents into a Parcel of data */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The order of these writes is the parcel layout. Each write needs a matching read at the
        // same position in readFromParcel, or every later field is read from the wrong slot.
        parcel.writeString(uuid.toString())
        parcel.writeString(action)
        // toPlainString keeps the scale and avoids exponent notation, so 12.50 is written as
        // "12.50" and read back with scale 2. This matters because equals compares scale.
        parcel.writeString(amount.toPlainString())
        parcel.writeString(currency.currencyCode)
        parcel.writeString(tid)
        parcel.writeString(mid)
        // The Boolean is written as one byte, 1 for true and 0 for false. The read treats only 1
        // as true.
        parcel.writeByte(if (online) 1 else 0)
        parcel.writeString(transactionReference)
        parcel.writeString(authorizationCode)
        parcel.writeString(hostResponseCode)
        parcel.writeString(stan)
        parcel.writeString(date)
        parcel.writeString(time)
        parcel.writeInt(entryMode)
        parcel.writeString(maskedPan)
        parcel.writeString(expireDate)
        parcel.writeString(cardholderName)
        parcel.writeString(aid)
        parcel.writeString(applicationLabel)
        parcel.writeInt(cvm)
        // The set is written as a list in the LinkedHashSet's insertion order.
        parcel.writeStringList(availableActions.toList())
        parcel.writeBundle(extras)
        // Each section is written through its own writeToParcel, that is as one Bundle per
        // element.
        parcel.writeParcelableArray(data.toTypedArray(), 0)
        parcel.writeString(batchNumber)
        // A null amountOther is written as a null string, and the matching read turns it back into
        // null without parsing it.
        parcel.writeString(amountOther?.toPlainString())
    }

    fun readFromParcel(parcel: Parcel) {
        // A missing uuid string is replaced by a new random UUID instead of failing.
        uuid = UUID.fromString(parcel.readString() ?: UUID.randomUUID().toString())
        action = parcel.readString() ?: ""
        amount = BigDecimal(parcel.readString())
        // Rebuilds the Currency from the currency code written in writeToParcel.
        currency = Currency.getInstance(parcel.readString())
        tid = parcel.readString()
        mid = parcel.readString()
        online = (parcel.readByte()) == 1.toByte()
        transactionReference = parcel.readString()
        authorizationCode = parcel.readString()
        hostResponseCode = parcel.readString()
        stan = parcel.readString()
        date = parcel.readString()
        time = parcel.readString()
        entryMode = parcel.readInt()
        maskedPan = parcel.readString()
        expireDate = parcel.readString()
        cardholderName = parcel.readString()
        aid = parcel.readString()
        applicationLabel = parcel.readString()
        cvm = parcel.readInt()
        // Adds to the set instead of replacing it. When reached through the Parcel constructor,
        // the set starts empty.
        availableActions.addAll(parcel.createStringArrayList() ?: emptyList())
        // Passes this class's loader so the Bundle's values can be resolved. A missing Bundle
        // falls back to Bundle.EMPTY.
        extras = parcel.readBundle(PaymentData::class.java.classLoader)
            ?: Bundle.EMPTY
        // The array comes back typed as Parcelable, so each element is cast. A null array gives an
        // empty list.
        data = parcel.readParcelableArray(CustomDataContentEcr::class.java.classLoader)
            ?.map { it as CustomDataContentEcr }
            ?: emptyList()
        batchNumber = parcel.readString()
        amountOther = parcel.readString()?.let { BigDecimal(it) }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        return when {
            other === this -> true
            // amount and amountOther use BigDecimal equality, which counts scale: 1.5 and 1.50 are
            // not equal. extras are compared through content(), and data through list equality,
            // which relies on CustomDataContentEcr.equals.
            other is PaymentData ->
                other.uuid == uuid
                    && other.action == action
                    && other.amount == amount
                    && other.currency == currency
                    && other.tid == tid
                    && other.mid == mid
                    && other.online == online
                    && other.transactionReference == transactionReference
                    && other.authorizationCode == authorizationCode
                    && other.hostResponseCode == hostResponseCode
                    && other.stan == stan
                    && other.date == date
                    && other.time == time
                    && other.entryMode == entryMode
                    && other.maskedPan == maskedPan
                    && other.expireDate == expireDate
                    && other.cardholderName == cardholderName
                    && other.aid == aid
                    && other.applicationLabel == applicationLabel
                    && other.cvm == cvm
                    && other.availableActions == availableActions
                    && other.extras.content() == extras.content()
                    && other.data == data
                    && other.batchNumber == batchNumber
                    && other.amountOther == amountOther
            else -> false
        }
    }

    /**
     * Hashes the same fields equals compares, with extras reduced to their key-to-value map, so
     * equal objects give equal hashes.
     */
    override fun hashCode(): Int {
        return Objects.hash(
            uuid, action, amount, currency, tid, mid, online, transactionReference, authorizationCode,
            hostResponseCode, stan, date, time, entryMode, maskedPan, expireDate, cardholderName, aid,
            applicationLabel, cvm, availableActions, extras.content(), data, batchNumber, amountOther
        )
    }

    /** Bundle compares by identity, so extras are compared by their keys and values. */
    private fun Bundle.content() = keySet().associateWith { @Suppress("DEPRECATION") get(it) }

    /**
     * Each field appears as "\nname=[value]" only when non-null. The non-null fields such as
     * amount, online, entryMode and cvm always appear.
     */
    override fun toString(): String {
        val notNullStr = StringBuilder("objRef=[${super.toString()}]")
        fun appendWithName(value: Any?, name: String)  = value?.let {
            notNullStr.append("\n$name=[$it]")
        }
        appendWithName(uuid, "uuid")
        appendWithName(action, "action")
        appendWithName(amount, "amount")
        appendWithName(currency, "currency")
        appendWithName(tid, "tid")
        appendWithName(mid, "mid")
        appendWithName(online, "online")
        appendWithName(transactionReference, "transactionReference")
        appendWithName(authorizationCode, "authorizationCode")
        appendWithName(hostResponseCode, "hostResponseCode")
        appendWithName(stan, "stan")
        appendWithName(date, "date")
        appendWithName(time, "time")
        appendWithName(entryMode, "entryMode")
        appendWithName(maskedPan, "maskedPan")
        appendWithName(expireDate, "expireDate")
        appendWithName(cardholderName, "cardholderName")
        appendWithName(aid, "aid")
        appendWithName(applicationLabel, "applicationLabel")
        appendWithName(cvm, "cvm")
        appendWithName(availableActions, "availableActions")
        // Extras are printed one line per key, in the form " extras[key]= value", without the
        // brackets used for fields.
        extras.keySet().forEach { key ->
            notNullStr.append("\n extras[$key]= ${extras.get(key)}")
        }
        // Appends each section's own multi-line toString, starting with its objRef line, after a
        // line break.
        data.forEach { customDataContent ->
            notNullStr.append("\n")
            notNullStr.append(customDataContent)
        }
        appendWithName(batchNumber, "batchNumber")
        appendWithName(amountOther, "amountOther")
        return notNullStr.toString()
    }

    /**
     * CREATOR is the static field through which Android rebuilds PaymentData objects and arrays of
     * them from a Parcel.
     */
    companion object {

        /**
         * Reconstructs a [PaymentData] from a Parcel.
         *
         * @see Parcelable.Creator
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PaymentData> = object : Parcelable.Creator<PaymentData> {

            /**
             * Creates a new instance of [PaymentData] built from a Parcel
             *
             * @param parcel: The parcel used to reconstruct your [PaymentData]
             */
            override fun createFromParcel(parcel: Parcel): PaymentData {
                return PaymentData(parcel)
            }

            /** Create an array of [PaymentData]. */
            override fun newArray(size: Int): Array<PaymentData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
