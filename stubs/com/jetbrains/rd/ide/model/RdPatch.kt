// Stand-in for the protocol's patch: document texts, caret states and highlighters as the client receives them.
package com.jetbrains.rd.ide.model

interface RdChange

/** The whole text of a document. */
data class RdTextChange(val documentId: RdDocumentId, val text: String) : RdChange

data class RdCaretState(val textControlId: TextControlId, val offset: Int) : RdChange

/** Changes the client applies at once. */
class RdPatch(val reason: String) {
  val changes: MutableList<RdChange> = ArrayList()
}

data class RdHighlighterModel(val id: Long, val start: Int, val end: Int, val textAttributesKeys: List<String>)
