// Stand-in for the platform's lifetimed service: a disposable service whose lifetime ends when it is disposed.
package com.jetbrains.rd.platform.util.idea

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

abstract class LifetimedService : Disposable {
  private val definition = LifetimeDefinition()
  val serviceLifetime: Lifetime get() = definition

  init {
    Disposer.register(this) { definition.terminate() }
  }

  override fun dispose() {}
}
