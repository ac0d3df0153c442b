/*
 * Checks the payment side of the home-screen service. Starting the host launches the payment app
 * and binds its services, PaymentData survives a trip through a Parcel, and purchase, cash
 * withdrawal and balance inquiry calls reach the payment app and come back through
 * IPaymentCallback. Each payment call goes through pay(), which idles the main looper so the
 * result posted there reaches the PaymentResult. What the payment app received is read back from
 * host.paymentApp.requests, to check how amounts, currencies and actions were converted.
 */
package com.drabevo.ingenico.android.home

import android.os.Looper
import android.os.Parcel
import com.alnolix.aecr.PaymentAppStandIn
import com.alnolix.service.payment.PaymentData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PaymentServiceTest {
    /** The service as MainViewModel binds it, with the payment app's services bound. */
    private fun boundService(): Pair<TerminalHost, IPaymentSDKManager> {
        val host = TerminalHost(app)
        host.awaitPaymentApp()
        return host to host.paymentSdk()
    }

    /**
     * Runs the call with a new PaymentResult and idles the main looper so the posted result
     * arrives, then returns that callback.
     */
    private fun pay(call: (IPaymentCallback) -> Unit) = PaymentResult().also {
        call(it)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun serviceStartLaunchesThePaymentAppBindsItsServicesAndReadsTheTid() {
        val (host, _) = boundService()
        // Drains every activity started on the application, in start order: first the app's own
        // package, then the payment app package.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.packageName }.toList()
        assertEquals(listOf(app.packageName, PaymentAppStandIn.PACKAGE), started)
        assertEquals(PaymentAppStandIn.TID, host.psaServicesManager.tid)

        // Unbinding clears paymentService and releases every service connection; binding again
        // must give back three connections.
        host.psaServicesManager.unbindPSAServices()
        assertNull(host.psaServicesManager.paymentService)
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        host.psaServicesManager.bindPSAServices()
        host.awaitPaymentApp()
        assertEquals(3, shadowOf(app).boundServiceConnections.size)
    }

    @Test
    fun paymentDataComesThroughAParcelUnchanged() {
        // Round trip through a Parcel: equals and hashCode must both match, extras bundle
        // included.
        val sent = PaymentData(action = "com.alnolix.payment.PURCHASE", amount = BigDecimal("12.50")).apply {
            extras.putString("receipt", "A-1")
        }
        val parcel = Parcel.obtain()
        sent.writeToParcel(parcel, 0)
        // Rewinds the parcel, so reading starts where writing began.
        parcel.setDataPosition(0)
        val received = PaymentData.CREATOR.createFromParcel(parcel)
        assertEquals(sent, received)
        assertEquals(sent.hashCode(), received.hashCode())
    }

    @Test
    fun remotePurchaseWithoutThePaymentAppIsAnsweredUnavailable() {
        val host = TerminalHost(app, installPaymentApp = false)
        // Lets the host's delayed tasks run for one second; with no payment app installed,
        // paymentService stays null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(host.psaServicesManager.paymentService)

        val callback = PaymentResult()
        // Builds the processPayment transaction by hand: token, amount, currency, payment types
        // and callback, in the order the Stub reads them.
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        data.writeInterfaceToken(IPaymentSDKManager.Stub.DESCRIPTOR)
        data.writeDouble(10.0)
        data.writeString("EUR")
        data.writeStringList(listOf("CARD"))
        data.writeStrongBinder(callback)
        host.homeScreenService.onBind(android.content.Intent())
            .transact(IPaymentSDKManager.Stub.TRANSACTION_processPayment, data, reply, 0)
        // readException throws if the service method threw, so passing this line means the refusal
        // came only through the callback.
        reply.readException()

        // No idling happened, so the callback was reached during transact.
        assertEquals(false, callback.success)
        assertEquals("Payment service unavailable, restarting service...", callback.message)
    }

    @Test
    fun purchaseIsApprovedAndItsRefusalsGetTheirMessages() {
        val (host, service) = boundService()

        val approved = pay { service.processPayment(12.5, "EUR", mutableListOf("CARD"), it) }
        // The callback echoes the amount as the Double's string, "12.5". The request sent to the
        // payment app carries a BigDecimal with two decimals, "12.50".
        assertEquals(listOf(true, "Payment Approved", "12.5", "EUR"), listOf(approved.success, approved.message, approved.amount, approved.currency))
        // rrn must be non-empty, since each result gets a reference from the payment app.
        assertTrue(approved.rrn!!.isNotEmpty())
        val request = host.paymentApp.requests.single()
        assertEquals(listOf("com.alnolix.payment.PURCHASE", "12.50", "EUR", PaymentAppStandIn.TID),
            listOf(request.action, request.amount.toPlainString(), request.currency.currencyCode, request.tid))

        // A lowercase currency fails the format check. "ABC" has the right format but is not a
        // known code. "QR" is not an accepted payment type. None of these reach the payment app:
        // only two requests are counted at the end.
        assertEquals("Invalid currency format. Expected ISO 4217 alpha code (e.g. USD, ZWL)",
            pay { service.processPayment(12.5, "eur", null, it) }.message)
        assertEquals("Invalid currency code: ABC", pay { service.processPayment(12.5, "ABC", null, it) }.message)
        assertEquals("Payment type not supported", pay { service.processPayment(12.5, "EUR", mutableListOf("QR"), it) }.message)
        // A non-zero host result code declines the payment, but the request is still sent, which
        // makes two requests in all.
        host.paymentApp.hostResultCode = 501
        val declined = pay { service.processPayment(12.5, "EUR", null, it) }
        assertEquals(listOf(false, "Declined by host"), listOf(declined.success, declined.message))
        assertEquals(2, host.paymentApp.requests.size)
    }

    @Test
    fun cashWithdrawalIsApproved() {
        val (host, service) = boundService()
        val result = pay { service.processCashWithdrawal(40.0, "USD", mutableListOf("CARD"), it) }
        // 40.0 is echoed as "40.0", and the cash advance action is sent.
        assertEquals(listOf(true, "Payment Approved", "40.0", "USD"), listOf(result.success, result.message, result.amount, result.currency))
        assertEquals("com.alnolix.payment.CASH_ADVANCE", host.paymentApp.requests.single().action)
    }

    @Test
    fun balanceInquiryIsApprovedForAZeroAmount() {
        val (host, service) = boundService()
        // No amount is passed: the callback reports "0.0" and the request carries 0.00.
        val result = pay { service.processBalanceInquiry("GBP", null, it) }
        assertEquals(listOf(true, "Payment Approved", "0.0", "GBP"), listOf(result.success, result.message, result.amount, result.currency))
        val request = host.paymentApp.requests.single()
        assertEquals(listOf("com.alnolix.payment.BALANCE_INQUIRY", "0.00"), listOf(request.action, request.amount.toPlainString()))
    }
}
