/*
 * Compares two highlighter iterators in one merge-style pass and returns the old entries and the
 * new entries that have no exact match. A user-data property lets attribute keys be stored on a
 * RangeHighlighter, and a helper drains an iterator into a list.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

/**
 * Returns the old-only list first and the new-only list second; for example, old and new both
 * spanning 0..5 with different keys put one entry in each list.
 */
fun <TOld, TNew> calculateDiff(
  old: THighlighterIterator<TOld>,
  new: THighlighterIterator<TNew>
): Pair<List<TOld>, List<TNew>> {
  val onlyOld = ArrayList<TOld>()
  val onlyNew = ArrayList<TNew>()

  while (!old.atEnd() || !new.atEnd()) {
    // old highlighters that start before the current new one
    while (!old.atEnd() && (new.atEnd() || old.getStart() < new.getStart())) {
      onlyOld.add(old.getCurrent())
      old.advance()
    }
    // new highlighters that end before the current old one
    while (!new.atEnd() && (old.atEnd() || old.getEnd() > new.getEnd())) {
      onlyNew.add(new.getCurrent())
      new.advance()
    }
    // Once either side is exhausted, the outer loop repeats so the inner loops drain the remaining
    // side.
    if (old.atEnd() || new.atEnd()) continue

    // same range and attributes means unchanged, otherwise both sides are reported
    if (old.getStart() != new.getStart() ||
        old.getEnd() != new.getEnd() ||
        !old.getTextAttributesKeys().contentEquals(new.getTextAttributesKeys())) {
      onlyOld.add(old.getCurrent())
      onlyNew.add(new.getCurrent())
    }
    new.advance()
    old.advance()
  }

  assert(old.atEnd() && new.atEnd())

  return onlyOld to onlyNew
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
    // The iterator is disposed even when getCurrent or advance throws.
    dispose()
  }
  return result
}
