package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.lxHostModel
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.adapter.LuxGraphicsAdapter

/** The Lux part of a client's connection: the windows mirrored to that client. */
class LuxHostConnection(val session: ClientAppSession, val lifetime: Lifetime) {
  /** Shows [model] to the client while [lifetime] lasts; the returned adapter sends it the window's painting. */
  fun bindAdapter(lifetime: Lifetime, adapter: LuxComponentAdapter, model: LxPanel): LuxGraphicsAdapter {
    session.protocol.lxHostModel.panels.addUnique(lifetime, adapter.luxId, model)
    return LuxGraphicsAdapter(this, model, adapter.window)
  }

  override fun toString() = "LuxHostConnection(${session.clientId})"
}
