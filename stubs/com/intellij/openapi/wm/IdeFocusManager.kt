// Stand-in for the IDE's focus manager: AWT's focus owner; the default focus leaves the current owner.
package com.intellij.openapi.wm

import java.awt.Component
import java.awt.KeyboardFocusManager

class IdeFocusManager private constructor() {
  val focusOwner: Component? get() = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner

  @Suppress("UNUSED_PARAMETER")
  fun requestDefaultFocus(forced: Boolean) = KeyboardFocusManager.getCurrentKeyboardFocusManager().clearFocusOwner()

  companion object {
    private val instance = IdeFocusManager()
    @JvmStatic fun getGlobalInstance() = instance
  }
}
