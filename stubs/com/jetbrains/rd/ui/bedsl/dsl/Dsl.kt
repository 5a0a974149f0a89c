// Stand-in for the platform's UI DSL for client controls: builds controls and sets their borders, margins and sizes.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeBorder
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Dimension

fun label(text: String): BeLabel = BeLabel().apply { this.text.set(text) }

/** A combo box of [items] shown through [presentation]; the client's choice of an item calls [onChange]. */
fun <T> Lifetime.combobox(items: List<T>, selected: T, id: String, onChange: (T) -> Unit, presentation: (T) -> BeControl): BeComboBox =
  BeComboBox().apply {
    controlId.set(id)
    values.addAll(items.map(presentation))
    selectedIndex.set(items.indexOf(selected))
    selectedIndex.change.advise(this@combobox) { index -> items.getOrNull(index)?.let(onChange) }
  }

class BeGridBuilder {
  internal val rows = ArrayList<BeControl>()
  fun row(content: () -> BeControl) {
    rows.add(content())
  }
}

fun verticalGrid(init: BeGridBuilder.() -> Unit): BeGrid = BeGrid(BeGridBuilder().apply(init).rows)

fun BeControl.withBorder(border: BeBorder): BeControl = apply { this.border.set(border) }
fun BeControl.withMargin(margin: BeMargin): BeControl = apply { this.margin.set(margin) }
fun BeControl.withPreferredSize(width: Int, height: Int): BeControl = apply { preferredSize.set(Dimension(width, height)) }
fun BeControl.withMinSize(width: Int, height: Int): BeControl = apply { minSize.set(Dimension(width, height)) }
fun BeControl.withMaxSize(width: Int, height: Int): BeControl = apply { maxSize.set(Dimension(width, height)) }
