// Stand-in for rd's protocol: one object graph of models shared by the back end and the client's stand-in, and calls answered by the side that sets a handler.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

interface IProtocol {
  val name: String
  fun <T : Any> getOrCreateExtension(cls: KClass<T>, create: () -> T): T
}

class Protocol(override val name: String, val lifetime: Lifetime) : IProtocol {
  private val extensions = ConcurrentHashMap<KClass<*>, Any>()

  override fun <T : Any> getOrCreateExtension(cls: KClass<T>, create: () -> T): T =
    cls.java.cast(extensions.computeIfAbsent(cls) { create() })
}

/** A call from one side that the other side answers through its handler. */
class RdCall<TReq, TRes> {
  private var handler: (suspend (Lifetime, TReq) -> TRes)? = null

  fun set(handler: (Lifetime, TReq) -> TRes) = setSuspend { lt, req -> handler(lt, req) }

  fun setSuspend(handler: suspend (Lifetime, TReq) -> TRes) {
    this.handler = handler
  }

  suspend fun startSuspending(request: TReq): TRes = startSuspending(Lifetime.Eternal, request)

  suspend fun startSuspending(lifetime: Lifetime, request: TReq): TRes {
    val h = handler ?: throw IllegalStateException("No handler for the call on the other side")
    return h(lifetime, request)
  }

  fun set(handler: (TReq) -> TRes) = setSuspend { _, req -> handler(req) }
}
