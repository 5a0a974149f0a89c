package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** What a client may do in a project. */
class ClientPermissionManager(private val session: ClientProjectSession) {
  /** The local user, the owner and a controller guest may change files; a plain guest may not. */
  fun hasFileWriteAccess(): Boolean = session.isController

  companion object {
    @JvmStatic fun getInstance(session: ClientProjectSession): ClientPermissionManager = session.service()
  }

  /** The local user sees all files; a guest those of the project. */
  fun isVisible(file: VirtualFile): Boolean {
    if (session.isLocal) return true
    val basePath = session.project.basePath ?: return false
    return Path.of(file.path).toAbsolutePath().normalize().startsWith(Path.of(basePath).toAbsolutePath().normalize())
  }
}
