/*
 * Gives each document a client session shows one numeric id and a synchronizer that sends its
 * text. createId is the only place that makes ids and synchronizers, so a lookup by id returns
 * null for any id this session never created.
 */
package com.jetbrains.rdserver.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdTextChange
import com.jetbrains.rdserver.requests.getEngine
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The documents a client's session knows, each under one id with its synchronizer. */
class BackendDocumentHost(private val session: ClientAppSession) {
  private val ids = ConcurrentHashMap<Document, RdDocumentId>()
  private val synchronizers = ConcurrentHashMap<RdDocumentId, BackendDocumentSynchronizer>()
  private val lastId = AtomicInteger()

  /**
   * Repeat calls for the same document return its first id; the first document gets 1.
   */
  fun createId(document: Document): RdDocumentId = ids.computeIfAbsent(document) {
    RdDocumentId(lastId.incrementAndGet()).also { synchronizers[it] = BackendDocumentSynchronizer(session, it, document) }
  }

  fun getSynchronizer(id: RdDocumentId): BackendDocumentSynchronizer? = synchronizers[id]

  companion object {
    fun getInstance(session: ClientAppSession): BackendDocumentHost = session.service()
  }
}

/** Sends a document's text to the client of a session. */
class BackendDocumentSynchronizer(private val session: ClientAppSession, val documentId: RdDocumentId, val document: Document) {
  /**
   * Sends the whole current text as one change.
   */
  fun sendInitialTextChange() = session.getEngine().send(RdTextChange(documentId, document.text))
}

fun RdDocumentId.toSynchronizerOrNull(session: ClientAppSession): BackendDocumentSynchronizer? =
  BackendDocumentHost.getInstance(session).getSynchronizer(this)
