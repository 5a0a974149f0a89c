package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowManager

/** Gives a guest's project session its tool windows: each declared one that reaches the guest per client. */
class BackendToolWindowProjectHost(session: ClientProjectSession) {
  init {
    val manager = ToolWindowManager.getInstance(session.project) as BackendServerToolWindowManager
    for (ep in ToolWindowEP.EP_NAME.extensionList) manager.registerGuestToolWindow(session, ep.id)
  }
}
