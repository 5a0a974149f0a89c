package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.components.service

/** Whether this IDE runs as an unattended host, one with no local user at it: the setting `rdserver.unattended`. */
class UnattendedHostManager {
  val isUnattendedMode: Boolean get() = java.lang.Boolean.getBoolean("rdserver.unattended")

  companion object {
    @JvmStatic fun getInstance(): UnattendedHostManager = service()
  }
}
