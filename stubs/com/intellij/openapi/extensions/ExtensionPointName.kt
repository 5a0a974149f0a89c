// Stand-in for the IDE's extension points: the extensions registered under a point's name, in the order they came.
package com.intellij.openapi.extensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = registered[name].orEmpty().toList() as List<T>

  /** The first extension that [predicate] takes; one that fails is logged and passed over. */
  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull {
    runCatching { predicate(it) }.onFailure { e -> Logger.getInstance(ExtensionPointName::class.java).error(e) }.getOrDefault(false)
  }

  /** The host's part, as a plug-in's descriptor would do it: [extension] stays until [parentDisposable] is disposed. */
  fun registerExtension(extension: T, parentDisposable: Disposable) {
    val list = registered.computeIfAbsent(name) { CopyOnWriteArrayList() }
    list.add(extension)
    Disposer.register(parentDisposable) { list.remove(extension) }
  }

  companion object {
    private val registered = ConcurrentHashMap<String, MutableList<Any>>()
  }
}
