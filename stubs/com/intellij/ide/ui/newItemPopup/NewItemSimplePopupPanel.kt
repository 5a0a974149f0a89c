// Stand-in for the IDE's new-item popup panel: a name field; the popup that opens it may add a list of kinds and sets what applies it.
package com.intellij.ide.ui.newItemPopup

import com.intellij.util.Consumer
import java.awt.event.InputEvent
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.JTextField

open class NewItemSimplePopupPanel : JPanel() {
  val textField = JTextField()
  var applyAction: Consumer<InputEvent?> = Consumer {}

  init {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    add(textField)
  }
}
