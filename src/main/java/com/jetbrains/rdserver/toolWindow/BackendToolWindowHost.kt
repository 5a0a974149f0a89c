package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import java.util.concurrent.ConcurrentHashMap

/** A guest's side of its tool windows: when the guest's actions last activated each of them, by id. */
class BackendToolWindowHost {
  val activations: MutableMap<String, Long> = ConcurrentHashMap()

  companion object {
    /** The current guest's tool window action timestamps; null while the IDE works for its own user. */
    @JvmStatic fun actionTimestamps(): MutableMap<String, Long>? =
      ClientSessionsManager.getAppSession(ClientId.current)?.takeIf { it.isRemote }?.service<BackendToolWindowHost>()?.activations
  }
}

fun findViewModelExtractor(id: String, session: ClientProjectSession): ToolWindowViewModelExtractor? =
  ToolWindowViewModelExtractor.EP_NAME.findFirstSafe { it.isApplicable(id, session) }

fun findToolWindowFactory(id: String): ToolWindowFactory? = ToolWindowEP.EP_NAME.findFirstSafe { it.id == id }?.factory
