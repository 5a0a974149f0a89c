// Stand-in for the IDE's message bus: a topic's publisher delivers each call to the handlers subscribed to it.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)
}

/**
 * The stub keeps one bus with no parent or child buses, so a published call reaches only the
 * handlers subscribed on this bus. The IDE's bus, unlike this one, by default also delivers to the
 * subscribers of its child buses, such as each project's bus.
 */
class MessageBus {
  private val handlers = HashMap<Topic<*>, CopyOnWriteArrayList<Any>>()

  private fun handlersOf(topic: Topic<*>) = synchronized(handlers) { handlers.getOrPut(topic) { CopyOnWriteArrayList() } }

  fun connect(): MessageBusConnection = MessageBusConnection(this)

  fun connect(parent: Disposable): MessageBusConnection = connect().also { Disposer.register(parent, it) }

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      when {
        method.declaringClass == Any::class.java -> when (method.name) {
          "equals" -> proxy === args?.get(0)
          "hashCode" -> System.identityHashCode(proxy)
          else -> "Publisher(${topic.displayName})"
        }
        else -> {
          for (handler in handlersOf(topic)) {
            try {
              method.invoke(handler, *(args ?: emptyArray()))
            }
            catch (e: InvocationTargetException) {
              throw e.targetException
            }
          }
          null
        }
      }
    } as L

  internal fun add(topic: Topic<*>, handler: Any) = handlersOf(topic).add(handler)
  internal fun remove(topic: Topic<*>, handler: Any) = handlersOf(topic).remove(handler)
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  private val subscriptions = ArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscriptions.add(topic to handler)
    bus.add(topic, handler)
  }

  override fun dispose() {
    subscriptions.forEach { (topic, handler) -> bus.remove(topic, handler) }
    subscriptions.clear()
  }
}
