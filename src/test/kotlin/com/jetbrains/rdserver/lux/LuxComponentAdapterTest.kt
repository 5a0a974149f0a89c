/*
 * Exercises the adapter that mirrors a Swing frame to a client panel. Panel changes made by the
 * client move, resize, hide and show the frame, and moves of the frame flow back to the panel. Key
 * and mouse events fired on the panel reach the frame's components. A repaint request produces one
 * pixel frame until the adapter is unbound. A graphics configuration sent by the client is
 * installed on a window that has no peer yet. Every test shares one packed frame holding a field
 * and a button on a green content pane. The last test binds explicitly, while showMirrored waits
 * for the adapter to report itself bound after showing.
 */
package com.jetbrains.rdserver.lux

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.ide.model.LxFrame
import com.jetbrains.rd.ide.model.LxGraphicsConfiguration
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxKeyEventType
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.LxPoint
import com.jetbrains.rd.ide.model.LxRectangle
import com.jetbrains.rd.ide.model.LxSize
import com.jetbrains.rd.ide.model.lxHostModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.edt
import com.jetbrains.rdserver.lux.adapter.LuxWindowAdapter
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.waitFor
import guest.GuestClient
import host.loadPlugin
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Point
import java.awt.Robot
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JTextField
import javax.swing.SwingUtilities

class LuxComponentAdapterTest {
  private val lifetime = LifetimeDefinition()
  private val guest = GuestClient.connect("lux-guest")

  init {
    loadPlugin(ApplicationManager.getApplication(), lifetime.createNestedDisposable())
  }

  /**
   * Only the graphics-configuration test binds to this connection explicitly; the other tests rely
   * on the adapter becoming bound once the frame is shown.
   */
  private val connection = LuxHostService.getInstance().connect(guest.session, guest.lifetime)
  private val field = JTextField(10)
  private val button = JButton("OK")
  private val frame = edt {
    JFrame("mirrored").apply {
      contentPane.layout = FlowLayout()
      // This exact colour is what the painting test expects to read back from the mirrored pixels.
      contentPane.background = Color(10, 200, 30)
      contentPane.add(field)
      contentPane.add(button)
      pack()
    }
  }

  @AfterEach
  fun tearDown() {
    // Both lifetimes end and the frame is disposed on the EDT, so the adapter is torn down before
    // its window goes away.
    edt { lifetime.terminate(); guest.lifetime.terminate(); frame.dispose() }
  }

  /** Shows the window with its adapter; the panel is what the client sees of it. */
  private fun showMirrored(): Pair<LuxWindowAdapter, LxPanel> {
    // The frame is made visible in the same EDT block that creates the adapter, so the adapter
    // already exists when the window is shown.
    val adapter = edt { LuxWindowAdapter(lifetime, frame).also { frame.isVisible = true } }
    // Binding does not happen synchronously with showing, so the test polls isBound on the EDT.
    waitFor { edt { adapter.isBound } }
    Robot().waitForIdle() // the window system's own answers to the showing come first
    return adapter to guest.protocol.lxHostModel.panels.getValue(adapter.luxId)
  }

  @Test
  fun `the client moves, resizes, hides and shows the window, and the window's moves reach the client`() {
    val (_, panel) = showMirrored()
    edt { panel.position.set(LxPoint(120, 80)) }
    // Setting the panel position moves the frame to the same screen point.
    assertEquals(Point(120, 80), edt { frame.location })
    edt { panel.size.set(LxSize(320, 210)) }
    // The panel size is matched by the content pane, not by the frame with its decorations.
    assertEquals(Dimension(320, 210), edt { frame.contentPane.size })
    edt { panel.visible.set(false) }
    assertFalse(edt { frame.isVisible })
    edt { panel.visible.set(true) }
    assertTrue(edt { frame.isVisible })

    edt { frame.location = Point(40, 30) }
    // The reverse direction is not immediate, so the test waits until the panel reports the new
    // location.
    waitFor { edt { panel.position.valueOrNull == LxPoint(40, 30) } }
  }

  @Test
  fun `a click and a key from the client reach components in the window, a drag goes to the pressed component`() {
    val (_, panel) = showMirrored()
    var clicks = 0
    var fieldDrags = 0
    edt {
      button.addActionListener { clicks++ }
      field.addMouseMotionListener(object : MouseMotionAdapter() {
        override fun mouseDragged(e: MouseEvent) { fieldDrags++ }
      })
    }
    // Event coordinates are in window space, so points 5,5 inside each component are converted
    // into frame coordinates.
    val onButton = edt { SwingUtilities.convertPoint(button, 5, 5, frame) }
    val onField = edt { SwingUtilities.convertPoint(field, 5, 5, frame) }

    // With no earlier click, a typed 'x' with VK_UNDEFINED is expected to end up in the text
    // field.
    edt { panel.events.fire(LxKeyEvent(LxKeyEventType.Typed, KeyEvent.VK_UNDEFINED, 'x')) }
    assertEquals("x", edt { field.text })

    edt {
      // The press carries BUTTON1_DOWN_MASK and the release carries no modifiers; together at one
      // spot on the button they make one action.
      panel.events.fire(LxMouseEvent(LxMouseEventType.Pressed, onButton.x, onButton.y, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, 1))
      panel.events.fire(LxMouseEvent(LxMouseEventType.Released, onButton.x, onButton.y, MouseEvent.BUTTON1, 0, 1))
    }
    assertEquals(1, clicks)

    edt {
      panel.events.fire(LxMouseEvent(LxMouseEventType.Pressed, onField.x, onField.y, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, 1))
      // The press on the field, then a drag and release over the button, send the drag to the
      // field. The click count stays at 1 because the release does not act on the button.
      panel.events.fire(LxMouseEvent(LxMouseEventType.Dragged, onButton.x, onButton.y))
      panel.events.fire(LxMouseEvent(LxMouseEventType.Released, onButton.x, onButton.y, MouseEvent.BUTTON1, 0, 1))
    }
    assertEquals(1, fieldDrags)
    assertEquals(1, clicks)
  }

  @Test
  fun `painting after binding reaches the client until the adapter is unbound`() {
    val (adapter, panel) = showMirrored()
    val frames = ArrayList<LxFrame>()
    panel.frames.advise(lifetime) { frames.add(it) }
    // requestRepaint is awaited on the EDT, so exactly one frame has been advised by the time it
    // returns.
    edt { runBlocking { panel.requestRepaint.startSuspending(Unit) } }
    val painted = frames.single()
    val inside = edt { SwingUtilities.convertPoint(frame.contentPane, 2, 2, frame) }
    // Pixels are row-major: the point (2,2) of the content pane, converted into frame coordinates,
    // is read at index y * width + x.
    assertEquals(Color(10, 200, 30).rgb, painted.pixels[inside.y * painted.width + inside.x])
    // Once the frame has been sent, the adapter holds no collected draw operations.
    assertEquals(0, adapter.drawOperationsCollected())

    edt { adapter.unbind() }
    assertFalse(adapter.isBound)
    // Unbinding removes the panel from the client's model.
    assertNull(guest.protocol.lxHostModel.panels[adapter.luxId])
    edt { adapter.repaint() }
    // A repaint after unbinding adds no frame, so the count stays at 1.
    assertEquals(1, frames.size)
  }

  @Test
  fun `a graphics configuration from the client is applied to the window`() {
    // A window that has no native peer yet: this toolkit's peers take only their own configurations.
    val window = edt { JFrame() }
    val adapter = edt { LuxWindowAdapter(lifetime, window).also { it.bindTo(connection) } }
    val panel = guest.protocol.lxHostModel.panels.getValue(adapter.luxId)
    // The client sends 1600x900 screen bounds with scale 2.0, and the window's configuration must
    // then be the adapter's own type carrying both.
    edt { panel.graphicsConfiguration.set(LxGraphicsConfiguration(LxRectangle(0, 0, 1600, 900), 2.0)) }
    val gc = edt { window.graphicsConfiguration } as LuxGraphicsConfiguration
    assertEquals(2.0, gc.scale)
    assertEquals(1600, gc.bounds.width)
  }
}
