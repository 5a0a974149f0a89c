/*
 * Checks how binding a Swing window to a client picks out editors. In a plain frame, a lone editor
 * and a console become client-side controls, each with its own bounds, text and caret. Their
 * painting is suppressed while they are bound, and unbinding restores painting and clears their
 * text control ids. In a modal dialog, or below a JScrollPane, editors stay part of the window's
 * own picture. One lifetime owns the application plugin's disposable and every adapter, and
 * tearDown ends it together with the client's lifetime on the EDT.
 */
package com.jetbrains.rdserver.lux

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.ide.model.uiautomation.BeTextControl
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.LxRectangle
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdTextChange
import com.jetbrains.rd.ide.model.lxHostModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.edt
import com.jetbrains.rdserver.editors.getEditorStates
import com.jetbrains.rdserver.editors.getTextControlId
import com.jetbrains.rdserver.lux.adapter.LuxWindowAdapter
import com.jetbrains.rdserver.lux.services.LuxHostService
import guest.GuestClient
import host.loadPlugin
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.BorderLayout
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
    // The nested disposable ties the application-level plugin to the lifetime, so ending the
    // lifetime in tearDown unloads it.
    loadPlugin(ApplicationManager.getApplication(), lifetime.createNestedDisposable())
    loadPlugin(guest.session)
  }

  /**
   * The connection is declared after the init block, so both plugins are already loaded when it
   * connects.
   */
  private val connection = LuxHostService.getInstance().connect(guest.session, guest.lifetime)
  private val editor = EditorImpl(Document("fun main() {}"), null)

  @AfterEach
  fun tearDown() {
    edt { lifetime.terminate(); guest.lifetime.terminate() }
  }

  /** Lays the window out and binds it to the client: the panel is what the client sees of it. */
  private fun bind(window: Window): Pair<LuxWindowAdapter, LxPanel> = edt {
    // addNotify creates the native peer so that the size and validate calls give real component
    // bounds before the adapter reads the window.
    window.addNotify()
    window.setSize(300, 200)
    window.validate()
    val adapter = LuxWindowAdapter(lifetime, window).also { it.bindTo(connection) }
    // getValue throws if the client has not received a panel for the adapter's luxId, so binding
    // must already have published it.
    adapter to guest.protocol.lxHostModel.panels.getValue(adapter.luxId)
  }

  @Test
  fun `an editor and a console in a plain window are bound as client controls showing their text, their painting suppressed while bound`() {
    val console = LanguageConsoleImpl(EditorImpl(Document("> 1 + 1"), null), EditorImpl(Document("2"), null))
    val editors = listOf(editor, console.editor as EditorImpl, console.consoleEditor as EditorImpl)
    // The caret at offset 4 is expected back as RdCaretState(id, 4) in the editor states below.
    editor.caretModel.offset = 4
    val frame = edt { JFrame().apply { contentPane.add(editor.component); contentPane.add(console, BorderLayout.SOUTH) } }
    val (adapter, panel) = bind(frame)

    // Exactly one local control may be a text control: the plain editor. The console shows up as
    // the other, non-text control.
    val local = panel.localComponents.values.map { it as LxLocalBeControl }.single { it.control is BeTextControl }
    // The expected bounds are the editor's scroll pane rectangle converted into frame coordinates,
    // not the editor component's own bounds.
    val scrollPane = edt { SwingUtilities.convertRectangle(editor.component, editor.scrollPane.bounds, frame) }
    assertEquals(LxRectangle(scrollPane.x, scrollPane.y, scrollPane.width, scrollPane.height), local.bounds.valueOrNull)
    val id = (local.control as BeTextControl).textControlId
    // The client gets the editor's full text as one change first, then the caret state.
    assertEquals(listOf(RdTextChange(id.documentId, editor.document.text), RdCaretState(id, 4)),
                 runBlocking { guest.session.getEditorStates(listOf(id)) }!!.changes)
    val consoleControl = panel.localComponents.values.map { (it as LxLocalBeControl).control }.single { it !is BeTextControl }
    // The console control's children are the console's two editors, in the order console.editor
    // then consoleEditor, which is editors minus the plain editor.
    assertEquals(editors.drop(1).map { it.getTextControlId() }, consoleControl.childControls().map { (it as BeTextControl).textControlId })
    assertTrue(editors.all { it.isPaintingSuppressed })

    // After unbind, none of the three editors is painting-suppressed or keeps a text control id,
    // and the panel has no local controls left.
    edt { adapter.unbind() }
    assertFalse(editors.any { it.isPaintingSuppressed || it.getTextControlId() != null })
    assertTrue(panel.localComponents.isEmpty())
  }

  @Test
  fun `an editor in a modal dialog or inside a scroll pane stays part of the window`() {
    val dialog = edt { JDialog(null as Frame?, true).apply { contentPane.add(editor.component) } }
    // A modal dialog with no owner frame yields no local controls, so its editor is painted as
    // part of the window.
    assertTrue(bind(dialog).second.localComponents.isEmpty())

    val other = EditorImpl(Document("text"), null)
    // The editor sits in a JPanel inside a JScrollPane, and it too is expected to stay unbound.
    val frame = edt { JFrame().apply { contentPane.add(JScrollPane(JPanel().apply { add(other.component) })) } }
    assertTrue(bind(frame).second.localComponents.isEmpty())
    assertFalse(editor.isPaintingSuppressed || other.isPaintingSuppressed)
  }
}
