// Stand-in for the platform's lifetimed service: a disposable service whose lifetime ends when it is disposed.
package com.jetbrains.rd.platform.util.idea

import com.intellij.openapi.Disposable
import com.intellij.openapi.rd.defineNestedLifetime
import com.jetbrains.rd.util.lifetime.Lifetime

abstract class LifetimedService : Disposable {
  private val definition = defineNestedLifetime()
  val serviceLifetime: Lifetime get() = definition

  override fun dispose() {}
}
