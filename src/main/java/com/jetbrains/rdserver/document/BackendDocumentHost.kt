package com.jetbrains.rdserver.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document

/** The documents a client's session knows, each under one id. */
class BackendDocumentHost {
  companion object {
    fun getInstance(session: ClientAppSession): BackendDocumentHost = session.service()
  }

  private val ids = HashMap<Document, Int>()

  fun createId(document: Document): Int = synchronized(ids) { ids.getOrPut(document) { ids.size + 1 } }
}
