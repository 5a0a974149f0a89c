// Stand-in for the IDE's browser binding (JCEF): a browser, a frame and the message router that passes JavaScript queries to handlers.
package org.cef.browser

import org.cef.handler.CefMessageRouterHandler

interface CefBrowser {
  val identifier: Int
}

interface CefFrame {
  val identifier: String
  val url: String
}

abstract class CefMessageRouter(config: CefMessageRouterConfig?) {
  abstract fun dispose()
  abstract fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean
  abstract fun removeHandler(handler: CefMessageRouterHandler): Boolean
  abstract fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?)

  class CefMessageRouterConfig
}
