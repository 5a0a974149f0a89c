// Stand-in for the IDE's remote-transfer marks: what the IDE marked on a component or an editor as convertible or not to a client control.
package com.intellij.ui

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import javax.swing.JComponent

object RemoteTransferUIManager {
  /** Marks a component, as a client property, or an editor, as user data. */
  val WELL_BE_CONTROLIZABLE: Key<Boolean> = Key.create("RemoteTransferUIManager.wellBeControlizable")
  val FORBID_BE_CONTROLIZATION_IN_LUX: Key<Boolean> = Key.create("RemoteTransferUIManager.forbidBeControlizationInLux")

  fun isWellBeControlizable(component: JComponent) = component.getClientProperty(WELL_BE_CONTROLIZABLE) == true

  fun isBeControlizationForbiddenInLux(component: JComponent) = component.getClientProperty(FORBID_BE_CONTROLIZATION_IN_LUX) == true

  fun isBeControlizationForbiddenInLux(editor: Editor) = editor.getUserData(FORBID_BE_CONTROLIZATION_IN_LUX) == true
}
