/*
 * Hooks the window's AWT component events to the adapter's client updates, only while the
 * adapter's lifetime lasts.
 */
package com.jetbrains.rdserver.lux.adapter

import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/** Mirrors a top-level window: its own moves, resizes, shows and hides are sent to the client. */
class LuxWindowAdapter(outerLifetime: Lifetime, window: Window) : LuxComponentAdapter(outerLifetime, LxPanel(), window) {
  init {
    val listener = object : ComponentAdapter() {
      override fun componentMoved(e: ComponentEvent) = sendPositionToClientIfNeeded()
      override fun componentResized(e: ComponentEvent) = sendSizeToClientIfNeeded(null)
      override fun componentShown(e: ComponentEvent) = setVisible(true)
      override fun componentHidden(e: ComponentEvent) = setVisible(false)
    }
    // The listener is added only if the lifetime is still alive, and it is removed when the
    // lifetime ends, so an ended adapter leaves nothing on the window.
    lifetime.bracketIfAlive({ window.addComponentListener(listener) }, { window.removeComponentListener(listener) })
    // A window that is already showing gets no componentShown event, so visibility is set here
    // once.
    if (window.isShowing) setVisible(true)
  }
}
