package com.alnolix.service.payment

import android.os.Bundle
import android.os.Parcelable
import java.math.BigDecimal
import java.util.Currency
import java.util.Locale

/**
 * Base class for launching a payment transaction.
 */
abstract class AbstractTransactionRequest : Parcelable {

    /** Additional data. */
    var extraData: Bundle? = null

    /** Action. */
    var action: String = ""

    /** Amount. */
    var amount: BigDecimal = BigDecimal.ZERO

    /** Currency. */
    var currency: Currency = Currency.getInstance(Locale.US)

    /** POS terminal number (TID). */
    var tid: String = ""
}
