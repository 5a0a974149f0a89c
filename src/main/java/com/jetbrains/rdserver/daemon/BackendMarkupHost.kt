/*
 * Keeps one contributor per markup model for a client session, and lets each contributor mirror
 * that model's highlighters into a map the client observes. recoverMarkupState walks the mirrored
 * entries and the model's current highlighters, both in start-then-end order, diffs them and
 * applies removals and additions with fresh ids.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdHighlighterModel
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rdserver.daemon.syntax.SortedHighlighterIterator
import com.jetbrains.rdserver.daemon.syntax.calculateDiff
import com.jetbrains.rdserver.daemon.syntax.highlighterIterator
import com.jetbrains.rdserver.daemon.syntax.textAttributesKeys
import com.jetbrains.rdserver.editors.BackendEditorHost
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** The markup contributors of a client's session: one for each markup model the client is shown. */
class BackendMarkupHost {
  private val contributors = ConcurrentHashMap<MarkupModel, BackendMarkupContributor>()

  /**
   * Null when the document has no markup model yet, because none is created here.
   */
  fun getContributor(document: Document, project: Project): BackendMarkupContributor? =
    DocumentMarkupModel.forDocument(document, project, false)?.let(::getContributor)

  /**
   * Null for an editor that is not bound to a client through BackendEditorHost.bind.
   */
  fun getContributor(editor: Editor): BackendMarkupContributor? =
    if (BackendEditorHost.getSynchronizer(editor) == null) null else getContributor(editor.markupModel)

  /**
   * Created on the first request for a markup model and reused on later calls.
   */
  private fun getContributor(markupModel: MarkupModel) = contributors.computeIfAbsent(markupModel, ::BackendMarkupContributor)

  companion object {
    fun getInstance(session: ClientAppSession): BackendMarkupHost = session.service()
  }
}

/** Keeps the client's copy of a markup model's highlighters. */
class BackendMarkupContributor(private val markupModel: MarkupModel) {
  /**
   * Keyed by ids taken from lastId.
   */
  val highlighters: ViewableMap<Long, RdHighlighterModel> = ViewableMap()
  /**
   * Ids start at 1 and only grow, so a removed highlighter's id is never given to a new one.
   */
  private val lastId = AtomicLong()

  /** Brings the client's copy in line with the markup model: what only the copy holds goes, what only the model holds is added. */
  fun recoverMarkupState() {
    // The copy stores keys as external names; they are turned back into keys here so both sides
    // compare alike.
    val sent = SortedHighlighterIterator(highlighters.values.toList(), RdHighlighterModel::start, RdHighlighterModel::end) { model ->
      model.textAttributesKeys.map(::TextAttributesKey).toTypedArray()
    }
    val (gone, added) = calculateDiff(sent, markupModel.highlighterIterator())
    gone.forEach { highlighters.remove(it.id) }
    for (highlighter in added) {
      // E.g. an empty copy and two highlighters in the model get ids 1 and 2; a later recovery
      // that adds one more gives it 3.
      val id = lastId.incrementAndGet()
      val keys = highlighter.textAttributesKeys.orEmpty().map { it.externalName }
      highlighters[id] = RdHighlighterModel(id, highlighter.startOffset, highlighter.endOffset, keys)
    }
  }
}
