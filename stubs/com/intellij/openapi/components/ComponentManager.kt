// Stand-in for the IDE's component managers: each service is created once, on demand, from its class (or the class registered for it) with the owner it belongs to; a plug-in's class only when its descriptor registered it.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap

open class ComponentManager : UserDataHolderBase(), Disposable {
  private val services = ConcurrentHashMap<Class<*>, Any>()
  private val implementations = ConcurrentHashMap<Class<*>, Class<*>>()
  val messageBus: MessageBus = MessageBus()
  @Volatile var isDisposed: Boolean = false
    private set

  /** Lets [implementation] serve requests for [serviceClass], as a plug-in descriptor would. */
  fun <T : Any> registerService(serviceClass: Class<T>, implementation: Class<out T>) {
    implementations[serviceClass] = implementation
  }

  fun <T : Any> getService(serviceClass: Class<T>): T {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    synchronized(services) {
      services[serviceClass]?.let { return serviceClass.cast(it) }
      val instance = createService(implementations[serviceClass] ?: serviceClass.also {
        check(!it.name.startsWith("com.jetbrains.rdserver.")) { "${it.name} is not declared as a service of $this in plugin.xml" }
      })
      services[serviceClass] = instance
      if (instance is Disposable) Disposer.register(this, instance)
      return serviceClass.cast(instance)
    }
  }

  private fun createService(cls: Class<*>): Any {
    cls.declaredFields.firstOrNull { it.name == "INSTANCE" && it.type == cls }?.let { return it.get(null) }
    val constructor = cls.declaredConstructors.firstOrNull { c -> c.parameterCount == 1 && c.parameterTypes[0].isInstance(this) }
                      ?: cls.getDeclaredConstructor()
    constructor.isAccessible = true
    return if (constructor.parameterCount == 1) constructor.newInstance(this) else constructor.newInstance()
  }

  override fun dispose() {
    isDisposed = true
  }
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

suspend inline fun <reified T : Any> ComponentManager.serviceAsync(): T = getService(T::class.java)

/** An application-level service. */
inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
