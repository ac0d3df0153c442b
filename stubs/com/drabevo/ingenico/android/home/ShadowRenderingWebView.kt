/*
 * Renderer stand-in: Robolectric's WebView draws no HTML and, after loadDataWithBaseURL, fires no
 * page callback and measures 0 px high. This shadow completes each load with onPageCommitVisible
 * and measures the page from its content, a fixed height per line of text.
 */
package com.drabevo.ingenico.android.home

import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.View
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(WebView::class)
class ShadowRenderingWebView : ShadowWebView() {
    private var pageHeight = 0

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        val lines = Html.fromHtml(data.orEmpty(), Html.FROM_HTML_MODE_LEGACY).lines().count { it.isNotBlank() }
        pageHeight = PAGE_MARGIN_PX + lines * LINE_HEIGHT_PX
        val view = realView as WebView
        view.requestLayout()
        Handler(Looper.getMainLooper()).post { webViewClient?.onPageCommitVisible(view, baseUrl.orEmpty()) }
    }

    @Implementation
    protected fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        ReflectionHelpers.callInstanceMethod<Unit>(
            realView, "setMeasuredDimension",
            ClassParameter.from(Int::class.javaPrimitiveType, View.MeasureSpec.getSize(widthMeasureSpec)),
            ClassParameter.from(Int::class.javaPrimitiveType, pageHeight)
        )
    }

    companion object {
        const val LINE_HEIGHT_PX = 30
        const val PAGE_MARGIN_PX = 20
    }
}
