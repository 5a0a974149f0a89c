/*
 * Serves an embedded-browser resource request by opening a java.net URLConnection to the request
 * URL and copying the request's headers, method and body onto it. The response headers, status,
 * MIME type and length are then read from that connection, and the body is streamed out in chunks
 * until the stream ends or fails. All methods share the single connection field, which
 * processRequest assigns; CEF calls processRequest first, then getResponseHeaders, then
 * readResponse repeatedly, and cancel at the end. Log messages come from an encoded string table
 * in the companion object, decoded on first use.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.cef.asByteArray
import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

/**
 * The logger is keyed by BackendCefResourceRequestHandler's class, so messages from this handler
 * appear under that category.
 */
private val LOG = Logger.getInstance(BackendCefResourceRequestHandler::class.java)

class BackendDefaultCefResourceHandler : CefResourceHandler {
  // Reading this before processRequest has assigned it throws
  // UninitializedPropertyAccessException; only cancel checks for that.
  private lateinit var connection: URLConnection

  // Returns false when opening or writing fails, so the request is left unhandled; otherwise it
  // calls Continue so CEF goes on to ask for headers.
  override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
    try {
      connection = URL(request.url).openConnection()
      // setRequestProperty replaces any earlier value for the same name.
      HashMap<String, String>().apply { request.getHeaderMap(this) }.forEach { (name, value) ->
        connection.setRequestProperty(name, value)
      }

      if (connection is HttpURLConnection) {
        val httpConnection = connection as HttpURLConnection

        // Redirects are not followed here, so a 3xx status and its Location header pass back to
        // the browser unchanged.
        httpConnection.instanceFollowRedirects = false
        httpConnection.requestMethod = request.method

        // A body is sent only when the post data yields bytes; doOutput must be set before
        // outputStream is requested, and writing the body opens the connection.
        request.postData.asByteArray()?.let { postBody ->
          httpConnection.doOutput = true

          httpConnection.outputStream.buffered().use { os -> os.write(postBody) }
        }
      }
    }
    catch (e: IOException) {
      LOG.debug(decodeString(-1268233320 - -13252, -1268233320 - 8013, 58623276865559L.toInt()) + request.url, e)
      return false
    }

    callback.Continue()
    return true
  }

  override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
    // The HTTP status line appears under a null key, so it is skipped; a header with several
    // values is joined with ", ".
    connection.headerFields.forEach {
      if (it.key != null)
        response.setHeaderByName(it.key, it.value!!.joinToString(), true)
    }

    // A failed status read reports -1, and non-HTTP connections such as file URLs always report
    // 200.
    val status = if (connection is HttpURLConnection) {
      try {
        (connection as HttpURLConnection).getResponseCode()
      }
      catch (e: IOException) {
        LOG.debug(decodeString(-229372500 - -32097, -229372500 - -29779, 24490132843593L.toInt()), e)
        -1
      }
    }
    else
      HttpURLConnection.HTTP_OK
    response.status = status

    // Parameters are dropped, so "text/html; charset=UTF-8" becomes "text/html"; a missing content
    // type leaves mimeType null.
    response.mimeType = connection.contentType?.let {
      val i = it.indexOf(';')
      if (i >= 0) it.substring(0, i) else it
    }

    // contentLength is -1 when the length is unknown.
    responseLength.set(connection.contentLength)
  }

  override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
    val length = try {
      responseStream().read(dataOut, 0, bytesToRead)
    }
    catch (e: IOException) {
      LOG.debug(decodeString(-789827820 - 40642, -789827820 - 22838, 140695328536339L.toInt()), e)
      -1
    }

    // Both end of stream (-1) and a read of zero bytes end the response; cancel then closes the
    // stream and disconnects.
    if (length > 0) {
      bytesRead.set(length)
      return true
    }
    cancel()
    return false
  }

  override fun cancel() {
    // cancel can run even when processRequest never assigned connection, so the guard avoids the
    // uninitialized-access exception.
    if (::connection.isInitialized) {
      try {
        responseStream().close()
      }
      catch (e: IOException) {
      }
      (connection as? HttpURLConnection)?.disconnect()
    }
  }

  // An HTTP error status answers with its page on the error stream
  private fun responseStream() = (connection as? HttpURLConnection)?.errorStream ?: connection.getInputStream()

  companion object {
    // decodeString indexes this table by the low byte of an entry's first character.
    private val KEY_SHIFTS = intArrayOf(
      8, 86, 208, 240, 110, 57, 101, 59, 255, 143, 69, 41, 182, 213, 27, 52,
      222, 198, 236, 231, 64, 215, 44, 3, 4, 98, 212, 175, 121, 223, 179, 197,
      56, 11, 42, 170, 164, 189, 91, 38, 204, 34, 25, 95, 32, 106, 209, 241,
      225, 152, 123, 187, 173, 190, 181, 90, 137, 146, 130, 226, 35, 2, 177, 49,
      12, 159, 249, 244, 126, 203, 136, 235, 125, 195, 108, 206, 61, 36, 47, 202,
      250, 7, 168, 1, 200, 245, 83, 210, 251, 28, 68, 135, 165, 65, 9, 158,
      62, 142, 51, 154, 100, 74, 124, 43, 63, 15, 111, 85, 103, 156, 127, 185,
      60, 169, 150, 232, 153, 132, 193, 161, 115, 163, 183, 214, 20, 37, 66, 176,
      140, 147, 199, 22, 194, 138, 216, 247, 254, 120, 119, 89, 33, 211, 102, 149,
      234, 160, 227, 71, 178, 84, 82, 16, 13, 118, 157, 79, 230, 166, 55, 238,
      18, 6, 0, 233, 148, 201, 217, 155, 75, 205, 77, 220, 218, 243, 129, 81,
      58, 93, 23, 17, 92, 228, 242, 116, 207, 180, 70, 94, 196, 21, 78, 50,
      14, 237, 162, 133, 97, 54, 224, 88, 151, 73, 31, 114, 145, 117, 96, 229,
      5, 171, 48, 253, 128, 99, 174, 239, 109, 46, 19, 167, 53, 76, 10, 26,
      184, 122, 45, 113, 105, 192, 40, 104, 72, 139, 131, 107, 172, 219, 188, 29,
      221, 87, 141, 144, 246, 39, 80, 134, 186, 112, 252, 67, 248, 191, 24, 30
    )

    // Strings are kept encoded; each entry is decoded on first use and then cached
    private val stringTable: Array<String> = ArrayList<String>(16).apply {
      unpackStrings("\u00174\u0018G\u0016G\u0011", 7, 78, this)
      unpackStrings("<\u001f3l=l:<\u0001<\u0001<\u0001<\u001ea\u00cd\u007f\u0017\u0095\u0086\u00c6\u00fd\u00cb\u00d1\u0007 r4|BwX\u00f0Q\u00c2\u00d6\u00bcT\u00b0l\u00ca\u009e\u00a3Q\u0001<\u0001<\u0001<\u0001<\u001c\u00e3\u00ed\u008d\u0011&\u0014\u00fb\u00aef\u009e\u00aa\u0006\u00f8\u00c2\u00eb\u00bb\u0088\u00b7\u00f3e\u00f3\u00ec\u00e0\u00149\u0092\u00ad(\u0001<\u0001<\u0001<\u0001<\u0018ua_\u0080|&\u00b0\u00fd\u000fV\u00c3\u00fc\u0005N\u008e\u00d4\u00deT\u00cf\u00d2\u0016\u00fbk\u000d", 8, 101, this)
    }.toTypedArray()
    // Holds decoded results by the same index as stringTable.
    private val stringCache = arrayOfNulls<String>(16)

    // Splits a length-prefixed segment (the first entry's length is given separately) and unmasks each entry
    private fun unpackStrings(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
      val masks = intArrayOf(89, 122, 86, 9, 88, 9, 95)
      var length = firstLength
      var start = 0
      while (true) {
        // Each entry after the first is preceded by one character whose code is its length; the
        // loop ends once start reaches the end of the data.
        val chars = data.substring(start, start + length).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with the key combined with a mask cycled by position modulo 7.
          chars[j] = (chars[j].code xor (key xor masks[j % 7])).toChar()
        }
        out.add(String(chars).intern())
        start += length
        if (start >= data.length) break
        length = data[start].code
        start++
      }
    }

    // Two running keys handle even and odd positions. Both are taken from the low and high bytes
    // of key xor salt, less a shift, and each decoded character is folded back into its key after
    // an 8-bit rotate right by 3.
    private fun decodeString(id: Int, key: Int, salt: Int): String {
      val index = (id xor salt xor 0xa74e) and 0xffff
      stringCache[index]?.let { return it }
      val chars = stringTable[index].toCharArray()
      val shift = KEY_SHIFTS[chars[0].code and 0xff]
      val mixed = key xor salt
      var evenKey = (mixed and 0xff) - shift
      // Wraps into 0..255; for example, a low byte of 10 with a shift of 30 gives -20, which
      // becomes 236.
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = ((evenKey ushr 3) or (evenKey shl 5) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3) or (oddKey shl 5) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Later calls with the same index return this cached value without decoding again.
      stringCache[index] = decoded
      return decoded
    }
  }
}
