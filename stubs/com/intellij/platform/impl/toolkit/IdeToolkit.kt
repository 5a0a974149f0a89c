// Stand-in for the IDE's toolkit pieces: screens from AWT's graphics environment, focus delivery through AWT's peer code, the component under the mouse as the event queue last saw it.
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")
package com.intellij.platform.impl.toolkit

import sun.awt.KeyboardFocusManagerPeerImpl
import java.awt.Component
import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.event.FocusEvent

class IdeGraphicsEnvironment private constructor() {
  fun findGraphicsConfigurationFor(bounds: Rectangle): GraphicsConfiguration? {
    val environment = GraphicsEnvironment.getLocalGraphicsEnvironment()
    return environment.screenDevices.map { it.defaultConfiguration }.firstOrNull { it.bounds.intersects(bounds) }
           ?: environment.defaultScreenDevice.defaultConfiguration
  }

  companion object {
    val instance = IdeGraphicsEnvironment()
  }
}

object IdeKeyboardFocusManagerPeer {
  fun deliverFocus(currentOwner: Component?, lightweightChild: Component, target: Component, temporary: Boolean,
                   focusedWindowChangeAllowed: Boolean, time: Long, cause: FocusEvent.Cause): Boolean =
    KeyboardFocusManagerPeerImpl.deliverFocus(lightweightChild, target, temporary, focusedWindowChangeAllowed, time, cause, currentOwner)
}

object IdeMouseInfoPeer {
  @Volatile var lastMouseEventComponent: Component? = null

  fun getComponentUnderCursor(): Component? = lastMouseEventComponent
}
