/*
 * Binds editors to BackendEditorHost for one guest session and checks getEditorStates. It returns
 * a single patch with each document's text once, followed by that document's caret states, and it
 * skips ids that are not bound. It leaves no active patch on the session's engine, and the markup
 * is registered again with BackendMarkupHost afterwards. Terminating the binding lifetime unbinds
 * the editors. When another accumulating session is open, getEditorStates returns null and adds
 * nothing to that session's patch.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdHighlighterModel
import com.jetbrains.rd.ide.model.RdTextChange
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.daemon.syntax.textAttributesKeys
import com.jetbrains.rdserver.requests.getEngine
import guest.GuestClient
import host.loadPlugin
import host.openProjectForGuest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.awt.EventQueue

class BackendEditorHostTest {
  /**
   * nanoTime gives each test instance a fresh client id, so sessions from earlier tests are not
   * reused.
   */
  private val session = GuestClient.connect("editor-guest-${System.nanoTime()}").session.also { loadPlugin(it) }
  private val project = Project("editors").also { loadPlugin(it); openProjectForGuest(session, it) }
  private val host = BackendEditorHost.getInstance(session)
  private val lifetime = LifetimeDefinition()

  /**
   * The caret offset is set before bind, so the bound state starts at that caret.
   */
  private fun editor(document: Document, caret: Int, name: String): Editor =
    Editor(document).also { it.caretModel.offset = caret; host.bind(lifetime, it, name) }

  @Test
  fun `editor states come back as one patch and the markup is recovered afterwards`() {
    val first = Document("fun main() {}")
    val second = Document("val x = 1")
    // Two editors share the first document, to show that its text is sent once.
    val editors = listOf(editor(first, 4, "a"), editor(first, 9, "b"), editor(second, 2, "c"))
    val ids = editors.map { it.getTextControlId()!! }
    val documentMarkup = DocumentMarkupModel.forDocument(first, project, true)!!
    documentMarkup.addRangeHighlighter(0, 3).textAttributesKeys = arrayOf(TextAttributesKey("KEYWORD"))
    editors[2].markupModel.addRangeHighlighter(4, 5)

    // Document 999 is bound to no editor, so the patch holds nothing for it.
    val patch = runBlocking { session.getEditorStates(ids + TextControlId(RdDocumentId(999), "gone")) }!!
    // Waits for pending UI events so the markup checks below see the work done on the event
    // thread.
    EventQueue.invokeAndWait {}

    // Order follows the ids: text of the first document, both of its carets, then the text and
    // caret of the second document.
    assertEquals(listOf(RdTextChange(ids[0].documentId, first.text), RdCaretState(ids[0], 4), RdCaretState(ids[1], 9),
                        RdTextChange(ids[2].documentId, second.text), RdCaretState(ids[2], 2)), patch.changes)
    assertFalse(session.getEngine().hasActivePatch)
    val markupHost = BackendMarkupHost.getInstance(session)
    // The document-level highlighter comes back with start 0 and key "KEYWORD".
    assertEquals(listOf(0 to listOf("KEYWORD")), markupHost.getContributor(first, project)!!.highlighters.values.map { it.start to it.textAttributesKeys })
    // A highlighter added to the editor's own markup model, with no keys, comes back under that
    // editor.
    assertEquals(listOf(RdHighlighterModel(1, 4, 5, emptyList())), markupHost.getContributor(editors[2])!!.highlighters.values.toList())

    // Ending the lifetime drops the synchronizer and clears the editor's text control id.
    lifetime.terminate()
    assertNull(host.tryGetSynchronizer(ids[0]))
    assertNull(editors[0].getTextControlId())
  }

  @Test
  fun `an engine with an active patch gives null and opens nothing`() {
    val editor = editor(Document("text"), 1, "a")
    val engine = session.getEngine()
    engine.openAccumulatingSession(false, "other").use { token ->
      assertNull(runBlocking { session.getEditorStates(listOf(editor.getTextControlId()!!)) })
      // The other session's patch stays empty, so the refused call added no changes.
      assertEquals(emptyList<Any>(), token.session.patch.changes)
    }
    assertFalse(engine.hasActivePatch)
  }
}
