package com.jetbrains.rdserver.options

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.platform.util.idea.LifetimedService

/** Publishes the project's settings to a guest's client for as long as the guest's project session lives. */
class BackendRemoteSettingsProjectHost(session: ClientProjectSession) : LifetimedService() {
  init {
    BackendRemoteSettingsHost(serviceLifetime, session.project, session.appSession).bind()
  }
}
