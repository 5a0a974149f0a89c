package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter

/** Walks highlighters ordered by start offset, one at a time. */
interface THighlighterIterator<T> {
  fun atEnd(): Boolean
  fun getStart(): Int
  fun getEnd(): Int
  fun getTextAttributesKeys(): Array<TextAttributesKey>
  fun getCurrent(): T
  fun advance()
  fun dispose()
}

/** Walks [items] ordered by start, then by end. */
class SortedHighlighterIterator<T>(
  items: Iterable<T>,
  private val start: (T) -> Int,
  private val end: (T) -> Int,
  private val keys: (T) -> Array<TextAttributesKey>,
) : THighlighterIterator<T> {
  private val sorted = items.sortedWith(compareBy(start, end))
  private var index = 0

  override fun atEnd() = index >= sorted.size
  override fun getStart() = start(sorted[index])
  override fun getEnd() = end(sorted[index])
  override fun getTextAttributesKeys() = keys(sorted[index])
  override fun getCurrent() = sorted[index]
  override fun advance() {
    index++
  }

  override fun dispose() {
    index = sorted.size
  }
}

/** The range highlighters of this markup model with their [textAttributesKeys]. */
fun MarkupModel.highlighterIterator(): THighlighterIterator<RangeHighlighter> =
  SortedHighlighterIterator(allHighlighters.asList(), RangeHighlighter::startOffset, RangeHighlighter::endOffset) {
    it.textAttributesKeys ?: emptyArray()
  }
