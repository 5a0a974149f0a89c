package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.RdFocusLocation
import com.jetbrains.codeWithMe.model.userFocusModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.fileEditors.GuestFileEditorManager

/** Where a guest's focus is in its client; a move of it updates which of its editors is marked as focused. */
class BackendUserFocusHost(private val session: ClientProjectSession) : LifetimedService() {
  companion object {
    fun getInstance(session: ClientProjectSession): BackendUserFocusHost = session.service()
  }

  private val model = session.appSession.protocol.userFocusModel

  val currentFocus: RdFocusLocation? get() = model.focusLocation.value

  init {
    model.focusLocation.change.advise(serviceLifetime) { GuestFileEditorManager.getInstance(session).updateFocusedEditor() }
  }
}
