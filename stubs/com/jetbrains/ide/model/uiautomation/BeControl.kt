// Stand-in for the protocol's client control models: controls and their properties, one object graph shared with the client.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import java.awt.Color
import java.awt.Dimension
import javax.swing.KeyStroke

enum class ControlVisibility { Visible, Hidden }

abstract class BeControl {
  val visible = Property(ControlVisibility.Visible)
  val enabled = Property(true)
  val focusable = Property(true)
  val tooltip = Property<String?>(null)
  val controlId = Property("")
  val dataId = OptProperty<Any>()
  val margin = OptProperty<BeMargin>()
  val border = OptProperty<BeBorder>()
  val preferredSize = OptProperty<Dimension>()
  val minSize = OptProperty<Dimension>()
  val maxSize = OptProperty<Dimension>()

  /** The controls this one holds. */
  open fun childControls(): List<BeControl> = emptyList()
}

data class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

abstract class BeBorder
class BeEmptyBorder : BeBorder()
data class BeTitledBorder(val title: String?, val indent: Int, val outsideMargin: BeMargin) : BeBorder()

enum class ValidationStates { validationPassed, validationWarning, validationError }
enum class ValidationStyle { Border, InnerBorder }
data class ValidationResult(val state: ValidationStates)

abstract class BeControlWithValidationOnProperty : BeControl() {
  val validationResult = Property(ValidationResult(ValidationStates.validationPassed))
  val validationStyle = OptProperty<ValidationStyle>()
}

/** The client shows [values]; the client's choice comes back in [selectedIndex]. */
class BeComboBox : BeControlWithValidationOnProperty() {
  val values = ArrayList<BeControl>()
  val selectedIndex = Property(-1)
  override fun childControls() = values.toList()
}

class BeEditorComboBox(val editor: BeControl) : BeControlWithValidationOnProperty() {
  val values = ArrayList<BeControl>()
  val selectedIndex = Property(-1)
  override fun childControls() = listOf(editor) + values
}

class BeTextBox : BeControlWithValidationOnProperty() {
  val text = Property("")
}

abstract class BeAbstractText : BeControl() {
  /** The index of the mnemonic character in the text, -1 for none. */
  val shortcutIndex = Property(-1)
}

class BeLabel(val selectable: Boolean = false) : BeAbstractText() {
  val text = Property("")
}

data class RichText(val text: String, val foreground: Color? = null)

class BeRichText : BeAbstractText() {
  val text = OptProperty<RichText>()
}

/** The text control [textControlId]: the client shows it as an editor of its document. */
class BeTextControl(val textControlId: TextControlId) : BeControl()

/** Controls one under the other. */
class BeGrid(val rows: List<BeControl>) : BeControl() {
  override fun childControls() = rows
}

enum class BeScrollSettings { AUTOSCROLL_TO_SELECTION }

class BeTreeGridConfiguration {
  val autoScroll = OptProperty<BeScrollSettings>()
}

class BeTreeGridLine(val cells: List<BeControl> = emptyList()) : BeControl() {
  val children = ArrayList<BeTreeGridLine>()
  val isSelected = Property(false)
  override fun childControls() = cells + children
}

class BeTreeGrid : BeControl() {
  val configuration = BeTreeGridConfiguration()
  val fakeRoot = BeTreeGridLine()
  override fun childControls() = fakeRoot.children.toList()
}

/** A key the client reports when it is pressed in the control; [consume] keeps the client from handling it too. */
class BeCustomShortcut(val keyStroke: KeyStroke, val consume: Boolean) {
  val pressed = Signal<Unit>()
}

/** Behaviour around a control: custom shortcuts and double clicks the client reports. */
class BeBehaviorControl(val content: BeControl) : BeControl() {
  val customShortcuts = ArrayList<BeCustomShortcut>()
  val doubleClick = Signal<Unit>()
  override fun childControls() = listOf(content)
}
