// Stand-in for the IDE's markup model: the range highlighters laid over a document.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

class RangeHighlighter(val startOffset: Int, val endOffset: Int) : UserDataHolderBase()

class MarkupModel {
  private val highlighters = CopyOnWriteArrayList<RangeHighlighter>()

  val allHighlighters: Array<RangeHighlighter> get() = highlighters.toTypedArray()

  fun addRangeHighlighter(startOffset: Int, endOffset: Int): RangeHighlighter =
    RangeHighlighter(startOffset, endOffset).also { highlighters.add(it) }
}
