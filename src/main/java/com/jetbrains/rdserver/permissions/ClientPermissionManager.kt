package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service

/** What a client may do in a project. */
class ClientPermissionManager(private val session: ClientProjectSession) {
  /** The local user, the owner and a controller guest may change files; a plain guest may not. */
  fun hasFileWriteAccess(): Boolean = session.isController

  companion object {
    @JvmStatic fun getInstance(session: ClientProjectSession): ClientPermissionManager = session.service()
  }
}
