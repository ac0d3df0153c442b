/*
 * Checks batch closing and HTML receipt printing through the IPaymentSDKManager binder that the
 * home-screen service returns from onBind. Each test builds a TerminalHost, waits for the payment
 * app's services where they are needed, makes its calls, then idles the main looper so that posted
 * callbacks arrive before the assertions. The tests check results in two places: in the callback
 * objects below, which keep what they were told, and in what host.paymentApp recorded as reports
 * and printed jobs.
 */
package com.drabevo.ingenico.android.home

import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import com.alnolix.aecr.PaymentAppStandIn
import com.alnolix.service.batch.ReportParameters
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BatchAndPrintTest {
    /**
     * Keeps the last batch answer; resultCode stays null until onBatchRequestResult runs, so null
     * after idling means no answer came.
     */
    private class BatchResult : IBatchOperations.IBatchCallback.Stub() {
        var resultCode: Int? = null
        var results: List<Bundle> = emptyList()
        override fun onBatchRequestResult(resultCode: Int, results: List<Bundle>, data: Bundle?) {
            this.resultCode = resultCode
            this.results = results
        }
    }

    /**
     * Keeps the three print callback arguments as one Triple, so a test can compare a whole
     * outcome in a single assertEquals.
     */
    private class PrintResult : IPrintCallback.Stub() {
        var outcome: Triple<Boolean, Int, String>? = null
        override fun onPrintComplete(success: Boolean, responseCode: Int, responseMsg: String) {
            outcome = Triple(success, responseCode, responseMsg)
        }
    }

    /**
     * Runs the tasks posted to the main looper so far; callbacks are delivered there, so each call
     * needs idle() before its result is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun batchCloseReturnsPerCurrencyTotalsAndPrintsTheFullReport() {
        val withoutPaymentApp = TerminalHost(app, installPaymentApp = false)
        // Advances the main looper's clock by one second, so the host's delayed tasks run before
        // the refusal is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val refused = BatchResult()
        // Builds the closeBatch transaction by hand: the interface token goes first, then the
        // callback binder, in the order the generated Stub reads them.
        val request = Parcel.obtain().apply {
            writeInterfaceToken(IBatchOperations.Stub.DESCRIPTOR)
            writeStrongBinder(refused)
        }
        // No idle() runs before the assertion, so the -1 must be delivered while the transaction
        // itself runs.
        withoutPaymentApp.paymentSdk().batchOperations.asBinder()
            .transact(IBatchOperations.Stub.TRANSACTION_closeBatch, request, Parcel.obtain(), 0)
        assertEquals(-1, refused.resultCode)

        val host = TerminalHost(app).apply { awaitPaymentApp() }
        val service = host.paymentSdk()
        // Two EUR payments of 10.0 and 5.5 fill the batch: 10.00 + 5.50 gives the debitAmount
        // "15.50" asserted below, with two transactions and two debits.
        service.processPayment(10.0, "EUR", null, PaymentResult())
        service.processPayment(5.5, "EUR", null, PaymentResult())
        idle()

        val batch = BatchResult()
        service.batchOperations.closeBatch(batch)
        idle()
        // 0 means the close succeeded; results holds one Bundle, for the single terminal.
        assertEquals(0, batch.resultCode)
        val result = batch.results.single()
        assertEquals(PaymentAppStandIn.TID, result.getString("terminalId"))
        // Totals are keyed per currency as "total_" followed by the ISO code, so EUR lands under
        // "total_EUR".
        val euro = result.getBundle("totals")!!.getBundle("total_EUR")!!
        assertEquals(listOf(2, "15.50", 2), listOf(euro.getInt("transactionNum"), euro.getString("debitAmount"), euro.getInt("debitNum")))
        // Closing the batch also asks once for a FULL report for the terminal.
        assertEquals(listOf(ReportParameters(PaymentAppStandIn.TID, "FULL")), host.paymentApp.reports)

        // A second close uses a new callback: the first callback must still hold its earlier
        // result, and the report count rises to two.
        service.batchOperations.closeBatch(BatchResult())
        idle()
        assertEquals(result, batch.results.single())
        assertEquals(2, host.paymentApp.reports.size)
    }

    @Test
    fun htmlReceiptPrintsLogoThenTilesThenFeed() {
        val host = TerminalHost(app).apply { awaitPaymentApp() }
        // Fifty paragraphs make the receipt tall enough to be split into more than one image.
        val receipt = (1..50).joinToString("") { "<p>Line $it</p>" }
        val logo = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAACgAAAAUCAIAAABwJOjsAAAAGUlEQVR42u3BMQEAAADCoPVPbQo/oAAAeBsJdAAB1C53OAAAAABJRU5ErkJggg=="

        val printed = PrintResult()
        host.paymentSdk().printUsingHTML("<html><body>$receipt</body></html>", logo, 0, printed)
        idle()
        assertEquals(Triple(true, 0, "Printed successfully"), printed.outcome)
        // Expected job order: first a 40x20 image for the logo, then the HTML in 384-pixel-wide
        // images of 1199 and 321 rows (1520 rows in all), then a feed of 4 lines.
        assertEquals(listOf("image 40x20", "image 384x1199", "image 384x321", "feed 4"), host.paymentApp.printedJobs.single())
    }

    @Test
    fun printRefusalsAreAnsweredThroughTheCallback() {
        // Prints, idles and returns the captured outcome, or null if no callback ran.
        fun print(host: TerminalHost, html: String) = PrintResult().also {
            host.paymentSdk().printUsingHTML(html, null, 2, it)
            idle()
        }.outcome

        val withoutPaymentApp = TerminalHost(app, installPaymentApp = false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // With no payment app installed, the refusal carries code -1.
        assertEquals(Triple(false, -1, "Printer service not available"), print(withoutPaymentApp, "<p>Receipt</p>"))

        val host = TerminalHost(app).apply { awaitPaymentApp() }
        // An empty HTML string is refused with -1 while the printer is ready.
        assertEquals(Triple(false, -1, "HTML content is empty"), print(host, ""))
        // printerStatus sets what the printer's getStatus returns. Each non-zero status comes back
        // as the response code with its own message, and an unlisted value such as 7 gets "Unknown
        // status=7".
        host.paymentApp.printerStatus = 3
        assertEquals(Triple(false, 3, "Printer out of paper"), print(host, "<p>Receipt</p>"))
        host.paymentApp.printerStatus = 101
        assertEquals(Triple(false, 101, "Printer busy or not ready"), print(host, "<p>Receipt</p>"))
        host.paymentApp.printerStatus = 7
        assertEquals(Triple(false, 7, "Unknown status=7"), print(host, "<p>Receipt</p>"))
        // None of the refused prints produced a printed job.
        assertEquals(0, host.paymentApp.printedJobs.size)
    }
}
