/*
 * Converts a NewItemSimplePopupPanel and drives it from the client side. The model's text box and
 * list are checked, then key shortcuts and a double-click are fired to move the selection and run
 * the panel's apply action. applied collects the text field content each time the action runs, so
 * its size counts the applies.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.guestSession
import com.jetbrains.rdserver.ui.converters.toBeModel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.KeyEvent
import javax.swing.JList
import javax.swing.KeyStroke

class NewItemSimplePopupPanelConverterTest {
  private val lifetime = LifetimeDefinition()
  private val applied = ArrayList<String>()
  private val panel = NewItemSimplePopupPanel().apply { applyAction = com.intellij.util.Consumer { applied += textField.text } }

  @AfterEach
  fun terminate() = lifetime.terminate()

  private fun convert() = panel.toBeModel(TrackOptions(guestSession), lifetime)

  /**
   * Fires every custom shortcut bound to the key without modifiers; a key with no shortcut does
   * nothing.
   */
  private fun BeBehaviorControl.press(key: Int) =
    customShortcuts.filter { it.keyStroke == KeyStroke.getKeyStroke(key, 0) }.forEach { it.pressed.fire(Unit) }

  @Test
  fun `the popup converts to its text box and list, keys move around the list and apply`() {
    val list = JList(arrayOf("Class", "Interface", "Enum"))
    panel.add(list)
    val grid = convert() as BeGrid
    // The grid has two rows: the text box, then the list.
    val (textBox, listBox) = grid.rows.map { it as BeBehaviorControl }
    assertTrue(textBox.content is BeTextBox)
    val lines = (listBox.content as BeTreeGrid).descendantsOfType(BeTreeGridLine::class.java)
    assertEquals(3, lines.size)

    lines[0].isSelected.set(true)
    // Up from the first line wraps to the last, index 2, both in the model and in the Swing list.
    textBox.press(KeyEvent.VK_UP)
    assertEquals(listOf(false, false, true), lines.map { it.isSelected.value })
    assertEquals(2, list.selectedIndex)
    // Down from the last line wraps back to index 0.
    textBox.press(KeyEvent.VK_DOWN)
    assertEquals(0, list.selectedIndex)

    (textBox.content as BeTextBox).text.set("Foo")
    // Enter in the text box and a double-click on the list each apply once with the current text,
    // giving two entries.
    textBox.press(KeyEvent.VK_ENTER)
    listBox.doubleClick.fire(Unit)
    assertEquals(listOf("Foo", "Foo"), applied)
  }

  @Test
  fun `with one list item only the text box, with neither a label`() {
    panel.add(JList(arrayOf("Class")))
    // With a single list item, the converter returns the text box alone, with no grid.
    val textBox = convert() as BeBehaviorControl
    assertTrue(textBox.content is BeTextBox)
    textBox.press(KeyEvent.VK_ENTER)
    assertEquals(listOf(""), applied)

    // Once all children are removed, the panel converts to a label with some text.
    panel.removeAll()
    assertTrue((convert() as BeLabel).text.value.isNotEmpty())
  }
}
