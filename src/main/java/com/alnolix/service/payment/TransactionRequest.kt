/*
 * Carries a transaction request across process boundaries as a Parcelable: the inherited action,
 * amount, currency, tid and extra bundle are written in a fixed order and read back in that same
 * order. CREATOR rebuilds an instance through the Parcel constructor, which starts from defaults
 * and then calls readFromParcel.
 */
package com.alnolix.service.payment

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal
import java.util.Currency

class TransactionRequest : AbstractTransactionRequest {

    companion object {
        @JvmField
        val CREATOR =

            object : Parcelable.Creator<TransactionRequest> {
                override fun createFromParcel(parcel: Parcel): TransactionRequest {
                    return TransactionRequest(parcel)
                }

                override fun newArray(size: Int): Array<TransactionRequest?> {
                    return arrayOfNulls(size)
                }
            }
    }

    constructor() : super()

    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(action)
        // The amount travels as text and is rebuilt below with BigDecimal(String), which keeps its
        // exact scale.
        parcel.writeString(amount.toString())
        parcel.writeString(currency.currencyCode)
        parcel.writeString(tid)
        parcel.writeBundle(extraData)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun readFromParcel(parcel: Parcel) {
        action = parcel.readString() ?: ""
        // A null amount string fails here with a NullPointerException from the !! operator.
        amount = BigDecimal(parcel.readString()!!)
        // Currency.getInstance throws if the stored code is not a known ISO 4217 code.
        currency = Currency.getInstance(parcel.readString())
        tid = parcel.readString() ?: ""
        extraData = parcel.readBundle(TransactionRequest::class.java.classLoader)
    }
}
