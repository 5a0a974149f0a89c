package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.registry.Registry

object BackendDebuggerHost {
  /** Whether a controller's debugger is mirrored as Swing windows (lux) rather than shown by the client: the registry's rdct.lux.debugger. */
  @JvmStatic fun useLuxDebugger(session: ClientAppSession): Boolean = session.isController && Registry.`is`("rdct.lux.debugger")
}
