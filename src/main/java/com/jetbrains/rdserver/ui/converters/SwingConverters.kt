/*
 * Converts labels, text components and lists into client controls and keeps both sides in step.
 * Swing changes reach the control through listeners, which are attached only when
 * componentChangeTrack is set and are removed when the lifetime ends. Client changes reach Swing
 * through applyModelChange, which modelChangeTrack gates. Each converter finishes with
 * withComponentDefaults, and the caller uses the control it returns.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.setTextFrom
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.withBorder
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.withSizeConstraints
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil.trackComponentDefaultProperties
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil.trackComponentNamedProperty
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.ListSelectionListener
import javax.swing.text.JTextComponent

/** The default properties, border and size constraints every converted component shares. */
internal fun BeControl.withComponentDefaults(component: JComponent, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
  component.trackComponentDefaultProperties(trackOptions, this, lifetime)
  // Returns whatever withBorder and withSizeConstraints produce, so callers must keep the returned
  // control.
  return withBorder(component, trackOptions.conversionContext).withSizeConstraints(component, trackOptions.conversionContext)
}

/** Runs a change that comes from the client in Swing, between the tracking callbacks. */
internal fun TrackOptions.applyModelChange(change: () -> Unit) {
  // With modelChangeTrack off, the client's change is dropped and neither callback runs.
  if (!modelChangeTrack) return
  beforeModelChange?.invoke()
  // There is no finally, so if the change throws, afterModelChange is skipped.
  change()
  afterModelChange?.invoke()
}

class JLabelConverter : RdConverter<JLabel> {
  override fun convert(component: JLabel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val label = BeLabel()
    // The handler ignores the value passed to it and rereads text, foreground and mnemonic from
    // the label on every change.
    component.trackComponentNamedProperty("text", trackOptions, lifetime) {
      label.setTextFrom(component.text, component.foreground, component.displayedMnemonicIndex)
    }
    return label.withComponentDefaults(component, trackOptions, lifetime)
  }
}

class JTextComponentConverter : RdConverter<JTextComponent> {
  override fun convert(component: JTextComponent, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val textBox = BeTextBox()
    // The current text is copied before any listener exists, so the control starts in step even
    // when nothing is tracked.
    textBox.text.set(component.text)
    if (trackOptions.componentChangeTrack) {
      val listener = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent?) = textBox.text.set(component.text)
        override fun removeUpdate(e: DocumentEvent?) = textBox.text.set(component.text)
        // changedUpdate reports attribute changes only, so the text can't differ.
        override fun changedUpdate(e: DocumentEvent?) = Unit
      }
      // The listener is added only while the lifetime is alive and is removed when it ends.
      lifetime.bracketIfAlive({ component.document.addDocumentListener(listener) }, { component.document.removeDocumentListener(listener) })
    }
    textBox.text.change.advise(lifetime) { text ->
      if (component.text != text) trackOptions.applyModelChange { component.text = text }
    }
    return textBox.withComponentDefaults(component, trackOptions, lifetime)
  }
}

/** A list becomes a tree grid of one level, a line for each item as the list renders it. */
class JListConverter : RdConverter<JList<Any?>> {
  override fun convert(component: JList<Any?>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val grid = BeTreeGrid()
    @Suppress("UNCHECKED_CAST") val renderer = component.cellRenderer as ListCellRenderer<Any?>
    // Lines are built once from the model's current size; nothing here adds or removes lines
    // later.
    val lines = (0 until component.model.size).map { index ->
      val cell = renderer.getListCellRendererComponent(component, component.model.getElementAt(index), index, false, false)
      // Each cell is converted untracked, as soon as it is rendered and before the next item is
      // rendered, because a renderer may return the same component for every item.
      BeTreeGridLine(listOf(cell.toBeModel(TrackOptions(trackOptions.session, false), lifetime))).apply {
        isSelected.set(component.isSelectedIndex(index))
        isSelected.change.advise(lifetime) { selected ->
          if (selected != component.isSelectedIndex(index)) trackOptions.applyModelChange {
            if (selected) component.addSelectionInterval(index, index) else component.removeSelectionInterval(index, index)
          }
        }
      }
    }
    grid.fakeRoot.children.addAll(lines)
    if (trackOptions.componentChangeTrack) {
      // Any selection event resyncs every line from the component, not just the changed range.
      val listener = ListSelectionListener { lines.forEachIndexed { index, line -> line.isSelected.set(component.isSelectedIndex(index)) } }
      lifetime.bracketIfAlive({ component.addListSelectionListener(listener) }, { component.removeListSelectionListener(listener) })
    }
    return grid.withComponentDefaults(component, trackOptions, lifetime)
  }
}
