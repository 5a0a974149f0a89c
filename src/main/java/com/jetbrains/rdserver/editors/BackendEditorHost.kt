package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.requests.getEngine
import java.util.concurrent.ConcurrentHashMap

private val SYNCHRONIZER_KEY = Key.create<BackendEditorSynchronizer>("rdserver.editor.synchronizer")

/** The editors a client's session shows as text controls, each with its synchronizer. */
class BackendEditorHost(private val session: ClientAppSession) {
  private val synchronizers = ConcurrentHashMap<TextControlId, BackendEditorSynchronizer>()

  /** Shows [editor] to the client as the text control [editorId] of its document while [lifetime] lasts. */
  fun bind(lifetime: Lifetime, editor: Editor, editorId: String): BackendEditorSynchronizer {
    val id = TextControlId(BackendDocumentHost.getInstance(session).createId(editor.document), editorId)
    val synchronizer = BackendEditorSynchronizer(session, id, editor)
    synchronizers[id] = synchronizer
    editor.putUserData(SYNCHRONIZER_KEY, synchronizer)
    lifetime.onTermination {
      synchronizers.remove(id, synchronizer)
      editor.putUserData(SYNCHRONIZER_KEY, null)
    }
    return synchronizer
  }

  fun tryGetSynchronizer(id: TextControlId): BackendEditorSynchronizer? = synchronizers[id]

  companion object {
    fun getInstance(session: ClientAppSession): BackendEditorHost = session.service()

    /** The synchronizer of [editor] if it is shown to a client. */
    fun getSynchronizer(editor: Editor): BackendEditorSynchronizer? = editor.getUserData(SYNCHRONIZER_KEY)
  }
}

/** Sends an editor's state to the client of a session. */
class BackendEditorSynchronizer(private val session: ClientAppSession, val textControlId: TextControlId, val editor: Editor) {
  fun sendInitialCaretState() = session.getEngine().send(RdCaretState(textControlId, editor.caretModel.offset))
}

fun Editor.getTextControlId(): TextControlId? = BackendEditorHost.getSynchronizer(this)?.textControlId
