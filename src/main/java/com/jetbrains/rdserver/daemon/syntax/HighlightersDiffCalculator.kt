package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

fun <TOld, TNew> calculateDiff(
  old: THighlighterIterator<TOld>,
  iterator: THighlighterIterator<TNew>
): Pair<List<TOld>, List<TNew>> {
  val add = ArrayList<TOld>()
  val remove = ArrayList<TNew>()

  while (!old.atEnd() || !iterator.atEnd()) {
    // old highlighters that start before the current new one
    while (!old.atEnd() && (iterator.atEnd() || old.getStart() < iterator.getStart())) {
      add.add(old.getCurrent())
      old.advance()
    }
    // new highlighters that end before the current old one
    while (!iterator.atEnd() && (old.atEnd() || old.getEnd() > iterator.getEnd())) {
      remove.add(iterator.getCurrent())
      iterator.advance()
    }
    if (old.atEnd() || iterator.atEnd()) continue

    // same range and attributes means unchanged, otherwise both sides are reported
    if (old.getStart() != iterator.getStart() ||
        old.getEnd() != iterator.getEnd() ||
        !old.getTextAttributesKeys().contentEquals(iterator.getTextAttributesKeys())) {
      add.add(old.getCurrent())
      remove.add(iterator.getCurrent())
    }
    iterator.advance()
    old.advance()
  }

  assert(old.atEnd() && iterator.atEnd())

  return add to remove
}

var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey>?
      by userData()

fun<T> THighlighterIterator<T>.toList(): List<T> {
  val result = ArrayList<T>()
  try {
    while (!atEnd()) {
      result.add(getCurrent())
      advance()
    }
  }
  finally {
    dispose()
  }
  return result
}
