// Stand-in for the IDE's Disposer: a tree of disposables; disposing a parent disposes its children first, each once.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(IdentityHashMap<Disposable, Boolean>())

  @JvmStatic fun newDisposable(): Disposable = newDisposable("newDisposable")

  @JvmStatic fun newDisposable(debugName: String): Disposable = object : Disposable {
    override fun dispose() {}
    override fun toString() = debugName
  }

  @JvmStatic fun register(parent: Disposable, child: Disposable) {
    synchronized(this) {
      if (parent !in disposed) {
        children.getOrPut(parent) { ArrayList() }.add(child)
        return
      }
    }
    // A child registered under an already disposed parent is disposed at once here, while the
    // IDE's Disposer throws instead.
    dispose(child)
  }

  @JvmStatic fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  @JvmStatic fun dispose(disposable: Disposable) {
    val toDispose = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    toDispose.asReversed().forEach(::dispose)
    disposable.dispose()
  }
}

