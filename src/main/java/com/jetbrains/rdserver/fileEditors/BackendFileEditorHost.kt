/*
 * Mirrors a guest's editor composites into the file editor model under ids of their own, and turns
 * the client's requests back into editor actions. bindComposite must run before the client can
 * open, close or select a composite; until then those calls do nothing. Disposing a composite
 * removes it from the model and unbinds its text editors.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.util.Disposer
import com.jetbrains.codeWithMe.model.RdEditorComposite
import com.jetbrains.codeWithMe.model.RdOpenEditorRequest
import com.jetbrains.codeWithMe.model.fileEditorModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.editors.BackendEditorHost
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Shows a guest's editor composites to its client and takes the client's selection back. */
class BackendFileEditorHost(private val session: ClientProjectSession) : LifetimedService() {
  companion object {
    fun getInstance(session: ClientProjectSession): BackendFileEditorHost = session.service()
  }

  /**
   * Reading protocol fails if none was set on the session, so this service must be created after
   * the client connects.
   */
  private val model = session.appSession.protocol.fileEditorModel
  private val compositeIds = ConcurrentHashMap<EditorComposite, Int>()
  private val nextId = AtomicInteger()

  init {
    // Finds the composite by a scan of the ids; an id that is not bound, or already removed, is
    // ignored.
    model.selectComposite.advise(serviceLifetime) { id ->
      val composite = compositeIds.entries.firstOrNull { it.value == id }?.key ?: return@advise
      val manager = GuestFileEditorManager.getInstance(session)
      manager.changeSelection(manager.getSelectedEditorWithProvider(), composite.selectedWithProvider)
    }
  }

  /** Puts [composite] of the file the client knows as [fileId] into the model, its text editors shown as text controls, until the composite is disposed. */
  fun bindComposite(fileId: Int, composite: EditorComposite) {
    val id = nextId.incrementAndGet()
    compositeIds[composite] = id
    // The client gets the file id and the type id of each editor, in the composite's order.
    model.composites[id] = RdEditorComposite(fileId, composite.allEditorsWithProviders.map { it.provider.editorTypeId })
    val editorsLifetime = LifetimeDefinition()
    for (editorWithProvider in composite.allEditorsWithProviders) {
      val textEditor = editorWithProvider.fileEditor as? TextEditor ?: continue
      // The control id joins the composite id and the editor type, e.g. composite 3 gives "3:"
      // followed by the type id, so two composites of one file stay distinct.
      BackendEditorHost.getInstance(session.appSession).bind(editorsLifetime, textEditor.editor, "$id:${editorWithProvider.provider.editorTypeId}")
    }
    Disposer.register(composite) {
      // Ending the lifetime unbinds the text editors before the composite leaves the model.
      editorsLifetime.terminate()
      compositeIds.remove(composite)
      model.composites.remove(id)
    }
  }

  fun requestEditorOpeningOnClient(composite: EditorComposite, options: FileEditorOpenOptions) {
    // Nothing is sent for a composite that was never bound.
    model.openEditor.fire(RdOpenEditorRequest(compositeIds[composite] ?: return, options.requestFocus))
  }

  /** Asks the client to close the file of [composite] in all its places. */
  fun closeFileWithCopies(composite: EditorComposite) {
    model.closeFileWithCopies.fire(compositeIds[composite] ?: return)
  }
}
