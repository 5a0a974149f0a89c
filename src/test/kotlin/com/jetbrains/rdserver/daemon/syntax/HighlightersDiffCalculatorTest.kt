/*
 * Checks calculateDiff, which walks two highlighter iterators and returns the highlighters found
 * only in the old sequence and those found only in the new one. Highlighters with the same range
 * and the same text attribute keys count as shared and appear in neither list. The second test
 * also checks that toList drains an iterator in start-offset order and leaves it at its end.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HighlightersDiffCalculatorTest {
  private val keyword = TextAttributesKey("KEYWORD")
  private val string = TextAttributesKey("STRING")

  /**
   * Adds a highlighter over [start, end) and sets its text attribute keys.
   */
  private fun MarkupModel.add(start: Int, end: Int, vararg keys: TextAttributesKey): RangeHighlighter =
    addRangeHighlighter(start, end).also { it.textAttributesKeys = arrayOf(*keys) }

  @Test
  fun `the diff holds what only each side holds`() {
    val old = MarkupModel()
    val new = MarkupModel()
    // Highlighters are added out of order; the expected lists are sorted by start offset (10, 20,
    // 30), which follows iterator order and not insertion order.
    val oldMoved = old.add(10, 14, keyword)
    old.add(0, 3, keyword)
    new.add(0, 3, keyword)
    val oldChanged = old.add(20, 25, string)
    val oldOnly = old.add(30, 31, keyword)
    // A range shifted by one (10–14 against 11–15) is a difference, so both highlighters are
    // reported.
    val newMoved = new.add(11, 15, keyword)
    old.add(40, 45, keyword, string)
    new.add(40, 45, keyword, string)
    // Same range 20–25 but a different key, so this and the old one both appear.
    val newChanged = new.add(20, 25, keyword)
    val newOnly = new.add(50, 52, string)
    // A highlighter with no keys matches nothing on the old side.
    val newUnmarked = new.addRangeHighlighter(60, 61)

    val (onlyOld, onlyNew) = calculateDiff(old.highlighterIterator(), new.highlighterIterator())

    assertEquals(listOf(oldMoved, oldChanged, oldOnly), onlyOld)
    assertEquals(listOf(newMoved, newChanged, newOnly, newUnmarked), onlyNew)
  }

  @Test
  fun `equal sequences give no diff and toList drains in order`() {
    val model = MarkupModel()
    val second = model.add(5, 9, string)
    // Added second but starts earlier, so toList yields it first.
    val first = model.add(1, 2, keyword)
    val (onlyOld, onlyNew) = calculateDiff(model.highlighterIterator(), model.highlighterIterator())
    assertTrue(onlyOld.isEmpty() && onlyNew.isEmpty())

    val iterator = model.highlighterIterator()
    assertEquals(listOf(first, second), iterator.toList())
    assertTrue(iterator.atEnd())
  }
}
