/*
 * Renders receipt HTML to paper: an off-screen WebView lays the page out at a fixed 384 px width,
 * and the page is drawn into one bitmap. An optional logo is decoded from a data URI or a content
 * URI. The logo and the receipt are queued on the Printer as images, followed by a paper feed and
 * a print call. All WebView work is posted to the main looper. Each printHtml call creates its own
 * WebView, draws a small warm-up page first, then loads the receipt, and wraps the caller's
 * callback so that WebView is destroyed. init and destroy manage a separate long-lived WebView.
 */
package com.drabevo.ingenico.android.home.services

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.drabevo.ingenico.android.home.IPrintCallback
import com.alnolix.android.device.printer.api.OnPrintResultListener
import com.alnolix.android.device.printer.api.PrintOptions
import com.alnolix.android.device.printer.api.Printer
import kotlin.math.min

class PrintManager(context: Context) {

    /**
     * Every WebView and the content resolver use the application context, so the context passed in
     * is not kept.
     */
    private val appContext = context.applicationContext

    /**
     * Set only inside init's main-looper task and cleared only inside destroy's, so it is read and
     * written on the main thread alone.
     */
    private var dummyWebView: WebView? = null


    /**
     * Returns at once; creating and warming up the long-lived WebView happens later in a posted
     * main-looper task.
     */
    fun init() {
        Handler(Looper.getMainLooper()).post {
            // Lets draw() capture the whole laid-out page instead of only the visible part. The
            // setting is process-wide and must be made before any WebView is created, so init
            // needs to run before the first printHtml.
            WebView.enableSlowWholeDocumentDraw()
            val webView = WebView(appContext).apply {
                settings.javaScriptEnabled = false
                setBackgroundColor(Color.WHITE)
                setPadding(0, 0, 0, 0)
            }
            dummyWebView = webView
            Log.d(TAG, "[INIT] Dummy WebView instance created, starting warmUpWebView()")
            warmUpWebView(webView) {
                Log.d(TAG, "[WARMUP_CALLBACK] Dummy WebView warmed up")
            }
        }
    }


    /**
     * Checks its arguments on the calling thread, then hands the whole render-and-print sequence
     * to the main looper and returns without waiting.
     */
    fun printHtml(
        html: String,
        optionalLogoUri: String?,
        feedLines: Int,
        printerService: Printer?,
        callback: IPrintCallback?
    ) {
        Log.d(
            TAG,
            "printHtml() called with HTML length: ${html.length}, logoUri: $optionalLogoUri, feedLines: $feedLines"
        )

        // Without a callback there is nowhere to report a result, so the call ends after logging
        // and no WebView is created.
        if (callback == null) {
            Log.e(TAG, "[PRINT_ERROR] Callback is null. Aborting.")
            return
        }
        // A missing printer is reported at once with code -1, still on the calling thread.
        if (printerService == null) {
            Log.e(TAG, "[PRINT_ERROR] Printer instance is null. Aborting.")
            callback.onPrintComplete(
                false,
                -1,
                "Printer not bound"
            )
            return
        }

        // WebViews have to be created and used on the UI thread, so creation, warm-up and printing
        // all start from this posted task.
        Handler(Looper.getMainLooper()).post {
            val webView = WebView(appContext).apply {
                settings.javaScriptEnabled = false
                setBackgroundColor(Color.WHITE)
                setPadding(0, 0, 0, 0)
            }
            Log.d(TAG, "[INIT] WebView instance created, starting warmUpWebView()")
            // The receipt is loaded only after the warm-up page has been drawn.
            // printHtmlWithWebView then replaces the WebViewClient, so the warm-up client does not
            // fire again for the receipt page.
            warmUpWebView(webView) {
                Log.d(TAG, "[WARMUP_CALLBACK] WebView warmed up")
                printHtmlWithWebView(
                    webView,
                    html,
                    optionalLogoUri,
                    feedLines,
                    printerService,
                    object : IPrintCallback.Stub() {
                        override fun onPrintComplete(
                            success: Boolean,
                            responseCode: Int,
                            responseMsg: String
                        ) {
                            // destroyWebView only posts the destroy, so the caller's callback
                            // below runs first and the WebView is freed in a later main-looper
                            // message.
                            destroyWebView(webView)
                            Log.d(TAG, "[COMPLETE] WebView instance destroyed")
                            callback.onPrintComplete(
                                success,
                                responseCode,
                                responseMsg
                            )
                        }
                    })
            }
        }
    }

    /**
     * Sets a client that, once the page commits, draws it, builds the logo, checks printer status
     * and queues the job, then loads the HTML. From that point each path ends in a call to
     * callback: a status error, the print result, or a caught exception.
     */
    private fun printHtmlWithWebView(
        webView: WebView,
        html: String,
        optionalLogoUri: String?,
        feedLines: Int,
        printerService: Printer,
        callback: IPrintCallback
    ) {
        Handler(Looper.getMainLooper()).post {
            // Zero or negative counts fall back to 4: feedLines = 0 gives 4, while 6 stays 6.
            val linesToFeed = if (feedLines > 0) feedLines else 4
            Log.d(TAG, "[LOAD] Loading HTML into WebView")
            webView.webViewClient = object : WebViewClient() {

                // Fires when the loaded page first becomes visible, which is the point used here
                // to lay it out and capture it.
                override fun onPageCommitVisible(
                    view: WebView, url: String
                ) {
                    Log.d(TAG, "[LOAD_COMMIT] onPageCommitVisible url=$url")

                    Log.d(
                        TAG,
                        "[LOAD_COMMIT] contentHeight (CSS px) = ${view.contentHeight}, contentWidth = ${view}"
                    )
                    Log.d(TAG, "[LOAD_COMMIT] getProgress() = ${view.progress}")
                    // measure using fixed width
                    val fixedWidthPx = 384
                    val widthSpec =
                        View.MeasureSpec.makeMeasureSpec(fixedWidthPx, View.MeasureSpec.EXACTLY)
                    // An UNSPECIFIED height lets the WebView report the full height of its
                    // content, so the bitmap covers the whole receipt at 384 px wide.
                    val heightSpec = View.MeasureSpec.makeMeasureSpec(
                        0, View.MeasureSpec.UNSPECIFIED
                    )
                    try {
                        view.measure(widthSpec, heightSpec)

                        Log.d(TAG, "[MEASURE] result measuredWidth=${view.measuredWidth}, measuredHeight=${view.measuredHeight}")
                        // Layout at the measured size has to happen before draw(), because it
                        // gives the view the bounds that are drawn into the bitmap.
                        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
                        Log.d(TAG, "[DRAW] Creating bitmap and drawing WebView")
                        val receiptBmp = Bitmap.createBitmap(
                            view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888
                        )
                        view.draw(Canvas(receiptBmp))
                        Log.d(TAG, "[DRAW] WebView drawn to bitmap")

                        var logoBmp: Bitmap? = null
                        // A null or empty URI means no logo. Any decoding failure also leaves
                        // logoBmp null, and printing continues with the receipt alone.
                        if (!optionalLogoUri.isNullOrEmpty()) {
                            Log.d(TAG, "[LOGO] Decoding logo from URI: $optionalLogoUri")
                            try {
                                if (optionalLogoUri.startsWith("data:image/", ignoreCase = true)) {
                                    // For "data:image/png;base64,AAAA" this yields "AAAA". Without
                                    // a "base64," marker the default "" is returned and the
                                    // warning branch runs.
                                    val base64Part = optionalLogoUri.substringAfter("base64,", "")
                                    if (base64Part.isNotEmpty()) {
                                        val decodedBytes = Base64.decode(base64Part, Base64.DEFAULT)
                                        logoBmp = BitmapFactory.decodeByteArray(
                                            decodedBytes, 0, decodedBytes.size
                                        )
                                    } else {
                                        Log.w(TAG, "Data URI did not contain a valid base64 payload.")
                                    }
                                } else {
                                    val logoUri = Uri.parse(optionalLogoUri)
                                    // If openInputStream returns null, the block is skipped and
                                    // logoBmp stays null. use closes the stream after decoding.
                                    appContext.contentResolver.openInputStream(logoUri)?.use { input ->
                                        logoBmp = BitmapFactory.decodeStream(input)
                                    }
                                }
                                Log.d(TAG, "[LOGO] Logo decoded successfully")
                            } catch (e: Exception) {
                                Log.w(TAG, "[LOGO_ERROR] Failed to decode logo: ${e.message}")
                                logoBmp = null
                            }
                        }

                        // The status is read after rendering. Any non-zero value ends the job
                        // before anything is queued on the printer.
                        if (printerService.status != 0) {
                            Log.d(
                                TAG,
                                "[PRINT_ERROR] Print aborted due to non-zero status=${printerService.status}"
                            )
                            // Codes 3 and 101 get fixed messages. Any other non-zero value is
                            // passed through as the response code.
                            when (printerService.status) {
                                3 -> callback.onPrintComplete(
                                    false,
                                    3,
                                    "Printer out of paper"
                                )
                                101 -> callback.onPrintComplete(
                                    false,
                                    101,
                                    "Printer busy or not ready"
                                )
                                else -> callback.onPrintComplete(
                                    false,
                                    printerService.status,
                                    "Unknown status=${printerService.status}"
                                )
                            }
                            return
                        }
                        // The logo is queued before the receipt tiles, so it comes first in the
                        // job.
                        logoBmp?.let {
                            Log.d(TAG, "[PRINT] Adding logo to printer")
                            printerService.addImage(it,
                                PrintOptions(
                                    0, 1
                                ))
                        }

                        // Handle chunking of bitmap if too tall
                        Log.d(TAG, "[PRINT] Splitting and adding receipt bitmap to printer")
                        // Tiles are queued top to bottom, after the logo and before the feed.
                        splitAndAddBitmap(receiptBmp, printerService)

                        Log.d(TAG, "[FEED] Feeding paper by $linesToFeed lines")
                        printerService.feedLine(linesToFeed)
                        Log.d(TAG, "[STATUS] Printer ready; printing...")
                        // Success is reported with code 0. onError forwards the printer's own
                        // error code unchanged.
                        printerService.print(object : OnPrintResultListener.Stub() {
                            override fun onComplete() {
                                Log.d(TAG, "[COMPLETE] Print complete")
                                callback.onPrintComplete(true, 0, "Printed successfully")
                            }

                            override fun onError(errCode: Int) {
                                Log.e(TAG, "[PRINT_ERROR] Print failed with code=$errCode")
                                callback.onPrintComplete(false, errCode, "Printer error: $errCode")
                            }
                        })
                    } catch (re: RemoteException) {
                        // RemoteException is a subclass of Exception, so this handler has to stay
                        // before the general one to keep its own code, -99.
                        Log.e(TAG, "[PRINT_ERROR] Remote exception during printing: ${re.message}")
                        callback.onPrintComplete(false, -99, "Printer communication error: ${re.message}")
                    } catch (e: Exception) {
                        // Drawing or queuing failed, such as for a page measured 0 px high; the
                        // caller still gets its one completion, which also destroys the WebView.
                        Log.e(TAG, "[PRINT_ERROR] Exception during printing: ${e.message}")
                        callback.onPrintComplete(false, -1, "Print failed: ${e.message}")
                    }
                }

                // Cuts the bitmap into full-width horizontal strips of at most lengthLimPxl - 1
                // rows each, top to bottom. A bitmap no taller than the limit is returned as is,
                // so height 1200 with limit 1200 gives one unchanged bitmap. Height 3000 with
                // limit 1200 gives strips of 1199, 1199 and 602 rows.
                private fun splitBitmapByHeight(bitmap: Bitmap, lengthLimPxl: Int): List<Bitmap> {
                    require(lengthLimPxl > 1) { "Length limit must be positive" }
                    if (bitmap.height <= lengthLimPxl) {
                        Log.d(TAG, "[SPLIT] Bitmap height is within limit, no split needed")
                        return listOf(bitmap)
                    }
                    val maxChunkHeightPxl = lengthLimPxl - 1
                    // The capacity is the ceiling of height / maxChunkHeightPxl: for 3000 and 1199
                    // it is (3000 + 1198) / 1199 = 3.
                    val chunks = ArrayList<Bitmap>((bitmap.height + maxChunkHeightPxl - 1) / maxChunkHeightPxl)
                    var y = 0
                    while (y < bitmap.height) {
                        // The last strip takes whatever rows remain, so the strip heights always
                        // add up to the bitmap height.
                        val chunkH = min(maxChunkHeightPxl, bitmap.height - y)
                        Log.d(TAG, "[SPLIT] Creating chunk from y=$y to y=${y + chunkH}")
                        val chunk = Bitmap.createBitmap(bitmap, 0, y, bitmap.width, chunkH)
                        chunks.add(chunk)
                        y += chunkH
                    }
                    return chunks
                }

                private fun splitAndAddBitmap(
                    bitmap: Bitmap,
                    printer: Printer
                ) {
                    Log.d(TAG, "[SPLIT] Ready to split bitmap into chunks")
                    // The limit passed here is 1200, so each queued image is at most 1199 rows
                    // tall.
                    val tiles = splitBitmapByHeight(bitmap, 1200)
                    for (tileBmp in tiles) {
                        printer.addImage(
                            tileBmp,
                            PrintOptions(0, 1)
                        )
                    }
                    Log.d(TAG, "[SPLIT] Bitmap split into ${tiles.size} chunks")
                }
            }
            // The client is assigned before this load, so its onPageCommitVisible is in place when
            // the receipt page commits.
            webView.loadDataWithBaseURL(
                "", html, "text/html", "UTF-8", ""
            )
        }
    }

    /**
     * Destruction is posted so it runs on the main looper, whichever thread reports completion.
     */
    private fun destroyWebView(webView: WebView?) {
        Handler(Looper.getMainLooper()).post {
            webView?.destroy()
        }
    }

    /**
     * Tears down the long-lived WebView from init. The log below is written immediately, before
     * the posted destroy has run.
     */
    fun destroy() {
        Handler(Looper.getMainLooper()).post {
            dummyWebView?.destroy()
            dummyWebView = null
        }
        Log.d(TAG, "PrintManager destroyed: Dummy WebView and thread cleaned up.")
    }

    /**
     * Loads a small fixed page, then measures, lays out and draws it into a throwaway bitmap at
     * the same 384 px width as a receipt. callback runs only from onPageCommitVisible, so nothing
     * after it starts until the warm-up page has committed.
     */
    private fun warmUpWebView(webView: WebView, callback: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            Log.d(TAG, "[WARMUP] Setting WebViewClient and loading dummy content")
            // For print WebViews this client is later replaced by printHtmlWithWebView. For the
            // init WebView it stays in place.
            webView.webViewClient = object : WebViewClient() {
                override fun onPageCommitVisible(view: WebView, url: String) {
                    Log.d(TAG, "[WARMUP_COMMIT] onPageCommitVisible url=$url")
                    val fixedWidthPx = 384
                    val widthSpec =
                        View.MeasureSpec.makeMeasureSpec(fixedWidthPx, View.MeasureSpec.EXACTLY)
                    val heightSpec = View.MeasureSpec.makeMeasureSpec(
                        0, View.MeasureSpec.UNSPECIFIED
                    )
                    view.measure(widthSpec, heightSpec)
                    Log.d(
                        TAG,
                        "[WARMUP] Measured warm WebView: ${view.measuredWidth}x${view.measuredHeight}"
                    )
                    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
                    val receiptBmp = Bitmap.createBitmap(
                        view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888
                    )
                    view.draw(Canvas(receiptBmp))
                    Log.d(TAG, "[WARMUP] Dummy draw complete")
                    // printHtmlWithWebView posts its own work, so the receipt load starts in a
                    // later main-looper message, not inside this callback.
                    callback()
                }
            }
            webView.loadDataWithBaseURL(
                "", "<html><body style='margin:0;padding:10px;'>WebView Ready</body></html>",
                "text/html", "UTF-8", ""
            )
            Log.d(TAG, "[WARMUP] loadData() called")
        }
    }

    companion object {
        /**
         * Shared log tag for every message written by this class.
         */
        private const val TAG = "HomeScreenService"
    }
}
