// Stand-in for the protocol's text control ids: a document, and an editor of it, as the client knows them.
package com.jetbrains.rd.ide.model

data class RdDocumentId(val value: Int)

data class TextControlId(val documentId: RdDocumentId, val editorId: String)
