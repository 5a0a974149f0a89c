/*
 * Converts a Swing JComboBox with toBeModel and checks both directions of the sync. Items,
 * selection, validation outline and border go to the model. A selection set on the model goes back
 * to Swing unless the options divert or disable it. Each conversion is bound to the lifetime,
 * which is terminated after each test. guestSession and texts are top-level and imported by the
 * other converter tests.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientType
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeEmptyBorder
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JComboBox

/**
 * A guest app session shared by every converter test.
 */
val guestSession = ClientAppSession(ClientId("guest"), ClientType.GUEST)

/**
 * Reads each control's label text; throws ClassCastException for any control that isn't a BeLabel.
 */
fun texts(controls: List<BeControl>) = controls.map { (it as BeLabel).text.value }

class JComboBoxConverterTest {
  private val lifetime = LifetimeDefinition()
  /**
   * Starts on "two", index 1.
   */
  private val combo = JComboBox(arrayOf("one", "two", "three")).apply { selectedIndex = 1 }

  @AfterEach
  fun terminate() = lifetime.terminate()

  private fun convert(options: TrackOptions = TrackOptions(guestSession)) = combo.toBeModel(options, lifetime)

  @Test
  fun `a combo converts with its rendered items and selection`() {
    val model = convert() as BeComboBox
    assertEquals(listOf("one", "two", "three"), texts(model.values))
    assertEquals(1, model.selectedIndex.value)
  }

  @Test
  fun `a client selection selects in Swing, in the component the options name, between the callbacks`() {
    (convert() as BeComboBox).selectedIndex.set(2)
    assertEquals(2, combo.selectedIndex)

    val other = JComboBox(arrayOf("a", "b", "c"))
    val calls = ArrayList<String>()
    // modelChangeComponentProvider redirects the client's change to other, so combo keeps its
    // index 2. The two callbacks run around that change, in order.
    val options = TrackOptions(guestSession, beforeModelChange = { calls += "before" }, afterModelChange = { calls += "after" },
                               modelChangeComponentProvider = { other })
    (convert(options) as BeComboBox).selectedIndex.set(0)
    assertEquals(listOf("before", "after"), calls)
    assertEquals(0, other.selectedIndex)
    assertEquals(2, combo.selectedIndex)

    (convert(TrackOptions(guestSession, false)) as BeComboBox).selectedIndex.set(1)
    assertEquals(2, combo.selectedIndex)
  }

  @Test
  fun `an item added in Swing reaches the client, where it can be selected, until the lifetime ends`() {
    val model = convert() as BeComboBox
    combo.addItem("four")
    assertEquals(listOf("one", "two", "three", "four"), texts(model.values))
    model.selectedIndex.set(3)
    assertEquals(3, combo.selectedIndex)
    // Ending the lifetime detaches the listeners, so the fifth item never reaches the model, which
    // keeps 4 values.
    lifetime.terminate()
    combo.addItem("five")
    assertEquals(4, model.values.size)
  }

  @Test
  fun `the outline client property becomes the validation result`() {
    val model = convert() as BeComboBox
    // "error" and "warning" map to the matching validation states, and removing the property gives
    // passed.
    combo.putClientProperty("JComponent.outline", "error")
    assertEquals(ValidationStates.validationError, model.validationResult.value.state)
    combo.putClientProperty("JComponent.outline", "warning")
    assertEquals(ValidationStates.validationWarning, model.validationResult.value.state)
    combo.putClientProperty("JComponent.outline", null)
    assertEquals(ValidationStates.validationPassed, model.validationResult.value.state)
  }

  @Test
  fun `an editable combo converts to an editor combo, a borderless one gets an empty border`() {
    combo.isEditable = true
    val model = convert() as BeEditorComboBox
    // The editor text starts as the selected item, "two".
    assertEquals("two", (model.editor as BeTextBox).text.value)
    assertEquals(listOf("one", "two", "three"), texts(model.values))
    model.selectedIndex.set(0)
    assertEquals(0, combo.selectedIndex)

    combo.isEditable = false
    // With editing off again, the model is a plain combo, and its border follows this client
    // property.
    combo.putClientProperty("JComboBox.isBorderless", true)
    assertTrue(convert().border.value is BeEmptyBorder)
  }
}
