/*
 * Turns a client's mouse and key events into AWT events aimed at a component inside the given
 * window. The event is dispatched through the IDE event queue and returned. Mouse events go to the
 * pressed component or to the deepest component under the pointer, with coordinates converted into
 * that component's space. Key events go to the focus owner if it lies within the window.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxKeyEventType
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import java.awt.AWTEvent
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

object UnattendedHostEventHelper {
  /**
   * Turns a client's input event into an AWT event of the component it is meant for and dispatches it.
   * A drag goes where [lastMousePressedEvent] went, with its buttons held.
   */
  @Suppress("UNUSED_PARAMETER")
  fun convertAndDispatchLxEvent(session: ClientAppSession, event: LxEvent, window: Window, lastMousePressedEvent: MouseEvent?): AWTEvent? {
    val awtEvent = when (event) {
      is LxMouseEvent -> {
        // While a press is pending, every mouse event goes to the pressed component, even once the
        // pointer leaves it. Otherwise the event goes to the deepest component at the point, or to
        // the window itself.
        val target = lastMousePressedEvent?.component ?: SwingUtilities.getDeepestComponentAt(window, event.x, event.y) ?: window
        // The client gives coordinates in window space; the AWT event needs them relative to the
        // target.
        val point = SwingUtilities.convertPoint(window, event.x, event.y, target)
        val id = when (event.type) {
          LxMouseEventType.Pressed -> MouseEvent.MOUSE_PRESSED
          LxMouseEventType.Released -> MouseEvent.MOUSE_RELEASED
          LxMouseEventType.Clicked -> MouseEvent.MOUSE_CLICKED
          LxMouseEventType.Moved -> MouseEvent.MOUSE_MOVED
          LxMouseEventType.Dragged -> MouseEvent.MOUSE_DRAGGED
        }
        // With a press pending, the modifiers are the press's extended ones and the button is
        // NOBUTTON. popupTrigger is always false.
        MouseEvent(target, id, System.currentTimeMillis(), lastMousePressedEvent?.modifiersEx ?: event.modifiers, point.x, point.y,
                   event.clickCount, false, if (lastMousePressedEvent != null) MouseEvent.NOBUTTON else event.button)
      }
      is LxKeyEvent -> {
        val focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
        // A focus owner in another window is ignored in favour of this window's most recent focus
        // owner, then the window itself.
        val target = focusOwner?.takeIf { window.isAncestorOf(it) } ?: window.mostRecentFocusOwner ?: window
        val id = when (event.type) {
          LxKeyEventType.Pressed -> KeyEvent.KEY_PRESSED
          LxKeyEventType.Released -> KeyEvent.KEY_RELEASED
          LxKeyEventType.Typed -> KeyEvent.KEY_TYPED
        }
        KeyEvent(target, id, System.currentTimeMillis(), event.modifiers, event.keyCode, event.keyChar)
      }
    }
    // The event is dispatched, not posted.
    IdeEventQueue.getInstance().dispatchEvent(awtEvent)
    return awtEvent
  }
}
