package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** Keeps the mirrored windows and the clients' connections, and binds the one to the other. */
class LuxHostService {
  private val adapters = ConcurrentHashMap<Int, LuxComponentAdapter>()
  private val connections = CopyOnWriteArrayList<LuxHostConnection>()
  private val lastId = AtomicInteger()

  /** Returns the adapter's Lux id, which it keeps while [lifetime] lasts. */
  fun register(lifetime: Lifetime, adapter: LuxComponentAdapter): Int {
    val id = lastId.incrementAndGet()
    adapters[id] = adapter
    lifetime.onTermination { adapters.remove(id) }
    return id
  }

  /** A client's connection, while [lifetime] lasts: the windows showing now are mirrored to it. */
  fun connect(session: ClientAppSession, lifetime: Lifetime): LuxHostConnection {
    val connection = LuxHostConnection(session, lifetime)
    connections.add(connection)
    lifetime.onTermination { connections.remove(connection) }
    adapters.values.filter { !it.isBound && it.window.isShowing }.forEach { it.bindTo(connection) }
    return connection
  }

  fun bindIfPossible(adapter: LuxComponentAdapter) {
    connections.firstOrNull()?.let { adapter.bindTo(it) }
  }

  companion object {
    @JvmStatic fun getInstance(): LuxHostService = service()
  }
}
