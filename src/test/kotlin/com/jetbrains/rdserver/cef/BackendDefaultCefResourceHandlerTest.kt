/*
 * Starts a local JDK HttpServer and loads its URLs through BackendDefaultCefResourceHandler the
 * way a browser does: processRequest, then getResponseHeaders, then readResponse in a loop until
 * it returns false. The /echo endpoint answers with the method, the X-Test header and the request
 * body; /moved answers 302 with a Location; /broken answers 500 with a body. Tests check status,
 * headers, MIME type, length and body. They also check that redirects are not followed, and how
 * GET and POST behave when nothing listens on the port.
 */
package com.jetbrains.rdserver.cef

import com.sun.net.httpserver.HttpServer
import org.cef.callback.CefCallback
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefPostData
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

class BackendDefaultCefResourceHandlerTest {
  /**
   * Port 0 lets the system pick a free port; base reads the chosen port back from server.address.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/echo") { exchange ->
      val body = "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("X-Test")} ".toByteArray() +
                 exchange.requestBody.readAllBytes()
      exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
      exchange.responseHeaders.add("Answer", "yes")
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    createContext("/moved") { exchange ->
      exchange.responseHeaders.add("Location", "/echo")
      // A length of -1 sends the 302 with no body.
      exchange.sendResponseHeaders(302, -1)
      exchange.close()
    }
    createContext("/broken") { exchange ->
      exchange.sendResponseHeaders(500, 0)
      exchange.responseBody.use { it.write("broken page".toByteArray()) }
    }
    start()
  }
  private val base = "http://127.0.0.1:${server.address.port}"

  @AfterEach
  fun tearDown() = server.stop(0)

  private class Loaded(val response: CefResponse, val length: Int, val body: String)

  /** Loads [request] as the browser does, in small reads; null when the handler doesn't take it. */
  private fun load(request: CefRequest): Loaded? {
    val handler = BackendDefaultCefResourceHandler()
    var continued = false
    val callback = object : CefCallback {
      override fun Continue() {
        continued = true
      }
    }
    // false from processRequest means the handler does not take the request, and load returns
    // null.
    if (!handler.processRequest(request, callback)) return null
    // The flag must already be set, so the handler has to call Continue before processRequest
    // returns true.
    assertTrue(continued)
    val response = CefResponse()
    val length = IntRef()
    handler.getResponseHeaders(response, length, StringRef())
    val body = ByteArrayOutputStream()
    // A 4-byte buffer forces several reads: "GET hello " (10 bytes) comes in reads of 4, 4 and 2.
    val buffer = ByteArray(4)
    val read = IntRef()
    // read holds the number of bytes filled in this round; the loop ends when readResponse returns
    // false.
    while (handler.readResponse(buffer, buffer.size, read, callback)) body.write(buffer, 0, read.get())
    return Loaded(response, length.get(), body.toString())
  }

  @Test
  fun `a GET sends the request headers and gets status, headers, type, length and body`() {
    val loaded = load(CefRequest("$base/echo", headers = mapOf("X-Test" to "hello")))!!
    assertEquals(200, loaded.response.status)
    assertEquals("yes", loaded.response.headers["Answer"])
    // "text/plain; charset=utf-8" yields the MIME type "text/plain" without the charset.
    assertEquals("text/plain", loaded.response.mimeType)
    assertEquals("GET hello ", loaded.body)
    // The length reported with the headers equals the body's, 10 for "GET hello ".
    assertEquals(loaded.body.length, loaded.length)
  }

  @Test
  fun `a POST sends its body`() {
    val postData = CefPostData(listOf("a=1".toByteArray(), "&b=2".toByteArray()))
    assertEquals("POST null a=1&b=2", load(CefRequest("$base/echo", "POST", postData = postData))!!.body)
  }

  @Test
  fun `a redirect is not followed and an error status gives its error page`() {
    val moved = load(CefRequest("$base/moved"))!!
    assertEquals(302, moved.response.status)
    assertEquals("/echo", moved.response.headers["Location"])
    val broken = load(CefRequest("$base/broken"))!!
    assertEquals(500, broken.response.status)
    assertEquals("broken page", broken.body)
  }

  @Test
  fun `a server that is down gives no status and no body, and a POST is not taken`() {
    // Binding and closing a ServerSocket yields a loopback port that nothing listens on
    // afterwards.
    val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    val down = load(CefRequest("http://127.0.0.1:$port/page"))!!
    // A GET to the closed port is still taken but gives status -1, no MIME type and an empty body;
    // the POST below is not taken at all.
    assertEquals(-1, down.response.status)
    assertNull(down.response.mimeType)
    assertEquals("", down.body)
    assertNull(load(CefRequest("http://127.0.0.1:$port/form", "POST", postData = CefPostData(listOf("x".toByteArray())))))
  }
}
