// Stand-in for the IDE's browser binding (JCEF): a resource request of the browser, its post data, and the response it gets.
package org.cef.network

class CefRequest(val url: String, val method: String = "GET", private val headers: Map<String, String> = emptyMap(), val postData: CefPostData? = null) {
  fun getHeaderMap(headerMap: MutableMap<String, String>) = headerMap.putAll(headers)
}

/** A request's body, in the elements the browser gives it. */
class CefPostData(val elements: List<ByteArray>)

class CefResponse {
  var status = 0
  var mimeType: String? = null
  val headers = HashMap<String, String>()

  fun setHeaderByName(name: String, value: String, overwrite: Boolean) {
    if (overwrite || name !in headers) headers[name] = value
  }
}
