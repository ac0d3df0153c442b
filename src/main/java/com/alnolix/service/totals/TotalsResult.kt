/*
 * Holds settlement totals for one currency as a Parcelable: one overall transaction count plus an
 * amount and a count for each of debit, credit, cancelled and cashback transactions. Every
 * property has a private setter, so only the constructor and readFromParcel can fill the values.
 * The Parcel constructor starts from the defaults and then overwrites every field from the parcel.
 * writeToParcel and readFromParcel must keep the same ten-field order, or values land in the wrong
 * properties. equals, hashCode and toString all cover the same ten fields.
 */
package com.alnolix.service.totals

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal
import java.util.Currency
import java.util.Locale
import java.util.Objects

/**
 * With no arguments this gives US dollars, a zero count and zero for every amount and count.
 */
public class TotalsResult(
    currency: Currency = Currency.getInstance(Locale.US),
    transactionNum: Int = 0
) : Parcelable {

    companion object {
        @JvmField public val CREATOR =

            object : Parcelable.Creator<TotalsResult> {
                override fun createFromParcel(parcel: Parcel): TotalsResult {
                    return TotalsResult(parcel)
                }

                override fun newArray(size: Int): Array<TotalsResult?> {
                    return arrayOfNulls(size)
                }
            }
    }

    /**
     * The currency of Totals.
     * @see Currency.getInstance
     */
    public var currency: Currency = currency
        private set

    /**
     * The number of transactions on Totals.
     */
    public var transactionNum: Int = transactionNum
        private set

    /**
     * The amount of DEBIT transactions.
     */
    public var debitAmount: BigDecimal = BigDecimal.ZERO
        private set

    /**
     * The amount of CREDIT transactions.
     */
    public var creditAmount: BigDecimal = BigDecimal.ZERO
        private set

    /**
     * The amount of CANCELED transactions.
     */
    public var cancelledAmount: BigDecimal = BigDecimal.ZERO
        private set

    /**
     * The amount of CASHBACK transactions.
     */
    public var cashbackAmount: BigDecimal = BigDecimal.ZERO
        private set

    /**
     * The number of DEBIT transactions.
     */
    public var debitNum: Int = 0
        private set

    /**
     * The number of CREDIT transactions.
     */
    public var creditNum: Int = 0
        private set

    /**
     * The number of CANCELED transactions.
     */
    public var cancelledNum: Int = 0
        private set

    /**
     * The number of CASHBACK transactions.
     */
    public var cashbackNum: Int = 0
        private set

    /**
     * Defaults from the primary constructor are set first, then replaced field by field by
     * readFromParcel.
     */
    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }

    /**
     * Reads strings and ints in the exact order written by writeToParcel, with currency, the total
     * count, then an amount and count pair per category.
     */
    fun readFromParcel(parcel: Parcel) {
        currency = Currency.getInstance(parcel.readString())
        transactionNum = parcel.readInt()
        // BigDecimal(String) throws on a null or non-numeric string, so a short or misaligned
        // parcel fails here rather than giving zero.
        debitAmount = BigDecimal(parcel.readString())
        debitNum = parcel.readInt()
        creditAmount = BigDecimal(parcel.readString())
        creditNum = parcel.readInt()
        cancelledAmount = BigDecimal(parcel.readString())
        cancelledNum = parcel.readInt()
        cashbackAmount = BigDecimal(parcel.readString())
        cashbackNum = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(currency.currencyCode)
        parcel.writeInt(transactionNum)
        // toPlainString keeps exponent notation out of the text, for example 1E+3 is written as
        // "1000", and BigDecimal(String) reads it back with the same scale.
        parcel.writeString(debitAmount.toPlainString())
        parcel.writeInt(debitNum)
        parcel.writeString(creditAmount.toPlainString())
        parcel.writeInt(creditNum)
        parcel.writeString(cancelledAmount.toPlainString())
        parcel.writeInt(cancelledNum)
        parcel.writeString(cashbackAmount.toPlainString())
        parcel.writeInt(cashbackNum)
    }

    override fun describeContents(): Int {
        return 0
    }

    public override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is TotalsResult) {
            return false
        }

        // BigDecimal equality here includes scale, so amounts of 10.0 and 10.00 make two results
        // unequal even though the values match numerically.
        return (other.currency == currency &&
                other.transactionNum == transactionNum &&
                other.debitAmount == debitAmount &&
                other.debitNum == debitNum &&
                other.creditAmount == creditAmount &&
                other.creditNum == creditNum &&
                other.cancelledAmount == cancelledAmount &&
                other.cancelledNum == cancelledNum &&
                other.cashbackAmount == cashbackAmount &&
                other.cashbackNum == cashbackNum)
    }

    public override fun hashCode(): Int {
        // It hashes the same ten fields that equals compares, so equal results give equal hash
        // codes.
        return Objects.hash(currency, transactionNum, debitAmount, debitNum, creditAmount, creditNum, cancelledAmount, cancelledNum, cashbackAmount, cashbackNum)
    }

    override fun toString(): String {
        // It starts with the default Object description so that separate instances can be told
        // apart in logs.
        val notNullStr = StringBuilder("objRef=[" + super.toString() + "]")

        // Appends "name=[value]" on a new line, skipping null values
        fun appendWithName(value: Any?, name: String) {
            value?.let {
                notNullStr.append("\n$name=[$value]")
            }
        }

        // Every property here is non-null, so each of the ten lines appears in the output, for
        // example "\ncurrency=[USD]".
        appendWithName(currency, "currency")
        appendWithName(transactionNum, "transactionNum")
        appendWithName(debitAmount, "debitAmount")
        appendWithName(debitNum, "debitNum")
        appendWithName(creditAmount, "creditAmount")
        appendWithName(creditNum, "creditNum")
        appendWithName(cancelledAmount, "cancelledAmount")
        appendWithName(cancelledNum, "cancelledNum")
        appendWithName(cashbackAmount, "cashbackAmount")
        appendWithName(cashbackNum, "cashbackNum")

        return notNullStr.toString()
    }
}
