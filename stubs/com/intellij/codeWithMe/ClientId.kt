// Stand-in for the IDE's ClientId: which client (the local user or a guest) the current code works for.
package com.intellij.codeWithMe

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext

data class ClientId(val value: String) {
  override fun toString() = value

  companion object {
    private val currentId = ThreadLocal<ClientId?>()

    @JvmStatic val localId: ClientId = ClientId("Host")

    @JvmStatic val current: ClientId get() = currentId.get() ?: localId

    @JvmStatic fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val old = set(clientId)
      try {
        return action()
      }
      finally {
        set(old)
      }
    }

    @JvmStatic fun <T> withExplicitClientId(clientId: ClientId?, action: () -> T): T = withClientId(clientId, action)

    internal fun set(clientId: ClientId?): ClientId? = currentId.get().also { currentId.set(clientId) }
  }
}

val ClientId.isLocal: Boolean get() = this == ClientId.localId

/** Keeps [this] as the current client id in the coroutine it is added to. */
fun ClientId.asContextElement(): CoroutineContext.Element = ClientIdElement(this)

private class ClientIdElement(val clientId: ClientId) : ThreadContextElement<ClientId?> {
  companion object Key : CoroutineContext.Key<ClientIdElement>
  override val key: CoroutineContext.Key<*> get() = Key
  override fun updateThreadContext(context: CoroutineContext): ClientId? = ClientId.set(clientId)
  override fun restoreThreadContext(context: CoroutineContext, oldState: ClientId?) { ClientId.set(oldState) }
}
