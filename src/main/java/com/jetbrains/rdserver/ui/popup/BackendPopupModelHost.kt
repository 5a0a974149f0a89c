package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.BeUiPopupModel
import com.jetbrains.rd.ide.model.beUiPopupModel
import com.jetbrains.rdserver.core.protocol

/** The popups of a session's client; what it shows ends when the session does. */
class BackendPopupModelHost(session: ClientAppSession) : Disposable {
  val uiModel: BeUiPopupModel = session.protocol.beUiPopupModel

  override fun dispose() {}

  companion object {
    fun getInstance(session: ClientAppSession): BackendPopupModelHost = session.service()
  }
}
