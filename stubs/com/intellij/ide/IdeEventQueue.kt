// Stand-in for the IDE's event queue: dispatches an event to its source component at once.
package com.intellij.ide

import com.intellij.platform.impl.toolkit.IdeMouseInfoPeer
import java.awt.AWTEvent
import java.awt.Component
import java.awt.event.MouseEvent

class IdeEventQueue private constructor() {
  fun dispatchEvent(e: AWTEvent) {
    val source = e.source as? Component ?: return
    if (e is MouseEvent) IdeMouseInfoPeer.lastMouseEventComponent = source
    source.dispatchEvent(e)
  }

  companion object {
    private val instance = IdeEventQueue()
    @JvmStatic fun getInstance() = instance
  }
}
