package com.jetbrains.rdserver.lux

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.LxRectangle
import com.jetbrains.rd.ide.model.lxHostModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.edt
import com.jetbrains.rdserver.lux.adapter.LuxWindowAdapter
import com.jetbrains.rdserver.lux.services.LuxHostService
import guest.GuestClient
import host.loadPlugin
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Frame
import java.awt.Window
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

class LuxBackendLocalBeControlBinderTest {
  private val lifetime = LifetimeDefinition()
  private val guest = GuestClient.connect("lux-guest")

  init {
    loadPlugin(ApplicationManager.getApplication(), lifetime.createNestedDisposable())
  }

  private val connection = LuxHostService.getInstance().connect(guest.session, guest.lifetime)
  private val editor = EditorImpl(Document("fun main() {}"), null)

  @AfterEach
  fun tearDown() {
    edt { lifetime.terminate(); guest.lifetime.terminate() }
  }

  /** Binds the window to the client: the panel is what the client sees of it. */
  private fun bind(window: Window): Pair<LuxWindowAdapter, LxPanel> = edt {
    window.setSize(300, 200)
    window.validate()
    val adapter = LuxWindowAdapter(lifetime, window).also { it.bindTo(connection) }
    adapter to guest.protocol.lxHostModel.panels.getValue(adapter.luxId)
  }

  @Test
  fun `an editor in a plain window is bound as a client control, its painting suppressed while bound`() {
    val frame = edt { JFrame().apply { contentPane.add(editor.component) } }
    val (adapter, panel) = bind(frame)

    val local = panel.localComponents.values.single() as LxLocalBeControl
    val scrollPane = edt { SwingUtilities.convertRectangle(editor.component, editor.scrollPane.bounds, frame) }
    assertEquals(LxRectangle(scrollPane.x, scrollPane.y, scrollPane.width, scrollPane.height), local.bounds.valueOrNull)
    assertTrue(editor.isPaintingSuppressed)

    edt { adapter.unbind() }
    assertFalse(editor.isPaintingSuppressed)
    assertTrue(panel.localComponents.isEmpty())
  }

  @Test
  fun `an editor in a modal dialog or inside a scroll pane stays part of the window`() {
    val dialog = edt { JDialog(null as Frame?, true).apply { contentPane.add(editor.component) } }
    assertTrue(bind(dialog).second.localComponents.isEmpty())

    val other = EditorImpl(Document("text"), null)
    val frame = edt { JFrame().apply { contentPane.add(JScrollPane(JPanel().apply { add(other.component) })) } }
    assertTrue(bind(frame).second.localComponents.isEmpty())
    assertFalse(editor.isPaintingSuppressed || other.isPaintingSuppressed)
  }
}
