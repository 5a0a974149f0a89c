package com.jetbrains.rdserver.options

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** Publishes the project's settings to a guest's client for as long as the guest's project session lives. */
class BackendRemoteSettingsProjectHost(session: ClientProjectSession) : Disposable {
  private val lifetime = LifetimeDefinition()

  init {
    BackendRemoteSettingsHost(lifetime, session.project, session.appSession).bind()
  }

  override fun dispose() = lifetime.terminate()
}
