/*
 * Drives BackendCefMessageRouter.handleQuery with stub handlers and checks the result the client
 * gets back. The first handler whose onQuery returns true answers, a failure it reports passes
 * through unchanged, and a query that no handler takes fails with code -1. The third test holds a
 * query open with a handler that never calls back, then ends it three ways: cancelPending for its
 * browser, removing the handler, and cancelling the waiting coroutine. Each way leaves the query
 * id in canceled, in the order the queries ended.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQuerySuccess
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackendCefMessageRouterTest {
  private val router = BackendCefMessageRouter(null)
  private val browser = object : CefBrowser { override val identifier = 1 }
  private val otherBrowser = object : CefBrowser { override val identifier = 2 }
  /**
   * Collects, in call order, the query ids passed to onQueryCanceled by any handler built with
   * handler().
   */
  private val canceled = ArrayList<Long>()

  /** A handler that takes queries when it has an [answer]; an answer that does nothing leaves them pending. */
  private fun handler(answer: ((String, CefFrame, CefQueryCallback) -> Unit)?) = object : CefMessageRouterHandler {
    override fun onQuery(browser: CefBrowser, frame: CefFrame, queryId: Long, request: String, persistent: Boolean,
                         callback: CefQueryCallback): Boolean {
      answer?.invoke(request, frame, callback)
      // Returning false makes the router offer the query to the next handler.
      return answer != null
    }

    override fun onQueryCanceled(browser: CefBrowser, frame: CefFrame, queryId: Long) {
      canceled += queryId
    }
  }

  private fun query(id: Long) = RdCefQuery(id, "ping", false, RdCefFrame("main", "https://app.test/page"))

  @Test
  fun `a query is answered by the first handler that takes it`() = runBlocking {
    router.addHandler(handler(null), false)
    // This second handler takes the query, so the third is never asked; its answer is built from
    // request "ping" and the frame's url.
    router.addHandler(handler { request, frame, callback -> callback.success("$request from ${frame.url}") }, false)
    router.addHandler(handler { _, _, callback -> callback.success("third") }, false)
    assertEquals(RdCefQuerySuccess("ping from https://app.test/page"), router.handleQuery(browser, query(1)))
  }

  @Test
  fun `a failure of the handler goes back to the client`() = runBlocking {
    router.addHandler(handler { _, _, callback -> callback.failure(42, "bad request") }, false)
    assertEquals(RdCefQueryFailure(42, "bad request"), router.handleQuery(browser, query(1)))
  }

  @Test
  fun `cancelled queries fail and their handler is told`() = runBlocking {
    val pending = handler { _, _, _ -> }
    router.addHandler(pending, false)
    // UNDISPATCHED runs handleQuery on this thread up to its first suspension, so the query is
    // already pending when cancelPending is called next.
    val first = async(start = CoroutineStart.UNDISPATCHED) { router.handleQuery(browser, query(1)) }
    // Cancelling for a browser with identifier 2 must not touch the pending query of the browser
    // with identifier 1.
    router.cancelPending(otherBrowser, null)
    assertFalse(first.isCompleted)
    router.cancelPending(browser, null)
    assertEquals(-1, (first.await() as RdCefQueryFailure).errorCode)

    val second = async(start = CoroutineStart.UNDISPATCHED) { router.handleQuery(browser, query(2)) }
    // Removing a registered handler returns true and fails the query it holds with code -1.
    assertTrue(router.removeHandler(pending))
    assertEquals(-1, (second.await() as RdCefQueryFailure).errorCode)

    // the caller gives up
    router.addHandler(pending, false)
    val third = async(start = CoroutineStart.UNDISPATCHED) { router.handleQuery(browser, query(3)) }
    // Cancelling the coroutine that waits in handleQuery makes the router tell the handler that
    // query 3 is cancelled; join waits until that has happened.
    third.cancel()
    third.join()
    assertEquals(listOf(1L, 2L, 3L), canceled)
  }

  @Test
  fun `a query that no handler takes fails`() = runBlocking {
    router.addHandler(handler(null), false)
    // A query no handler takes fails with code -1 and a null message.
    assertEquals(RdCefQueryFailure(-1, null), router.handleQuery(browser, query(1)))
  }
}
