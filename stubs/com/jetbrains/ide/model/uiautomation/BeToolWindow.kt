// Stand-in for the protocol's tool window models: the tool windows a client shows for the back end, with their state, one object graph shared with the client.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.ViewableMap

enum class BeToolWindowState { Hidden, Shown, Active }

enum class BeToolWindowPosition { TOP, LEFT, BOTTOM, RIGHT }

class BeToolWindow(val title: BeLabel, val position: BeToolWindowPosition, val canCloseContents: Boolean, val sideTool: Boolean) : BeControl() {
  val state = OptProperty<BeToolWindowState>()
}

class ToolWindowsModel {
  /** The back end's tool windows for the client, by id. */
  val toolWindows = ViewableMap<String, BeToolWindow>()
}

val IProtocol.toolWindowsModel: ToolWindowsModel get() = getOrCreateExtension(ToolWindowsModel::class) { ToolWindowsModel() }
