package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import com.jetbrains.rd.ide.model.RdCefQuerySuccess
import kotlinx.coroutines.CompletableDeferred
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefQueryCallback

/** The callback of one query of [browser]: the handler's answer, or a cancel by the router, completes [await]. */
class CompletableCefQueryCallback(val browser: CefBrowser) : CefQueryCallback {
    private val response = CompletableDeferred<RdCefQueryResponse>()

    override fun success(response: String) {
        this.response.complete(RdCefQuerySuccess(response))
    }

    override fun failure(errorCode: Int, errorMessage: String) {
        response.complete(RdCefQueryFailure(errorCode, errorMessage))
    }

    fun cancel(message: String) {
        response.completeExceptionally(OurCancellationException(message))
    }

    suspend fun await(): RdCefQueryResponse = response.await()
}

/** A query cancelled by the router (its handler was removed or its queries cancelled), not by the caller. */
class OurCancellationException(message: String) : Exception(message)

/** The frame of the client's browser that a query came from. */
fun fromModel(frame: RdCefFrame): CefFrame = object : CefFrame {
    override val identifier = frame.identifier
    override val url = frame.url
}
