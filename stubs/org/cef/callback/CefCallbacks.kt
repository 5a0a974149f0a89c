// Stand-in for the IDE's browser binding (JCEF): the callbacks through which a handler answers a query or resumes a request.
package org.cef.callback

interface CefQueryCallback {
  fun success(response: String)
  fun failure(errorCode: Int, errorMessage: String)
}

interface CefCallback {
  fun Continue()
}
