// Stand-in for the IDE's tool window types: a tool window's anchor, type and content layout, its factory and the extension that registers it.
package com.intellij.openapi.wm

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

enum class ToolWindowAnchor { TOP, LEFT, BOTTOM, RIGHT }

enum class ToolWindowType { DOCKED, FLOATING, SLIDING, WINDOWED }

enum class ToolWindowContentUiType { TABBED, COMBO }

/** Creates a tool window's content; the IDE calls it for each tool window it registers. */
interface ToolWindowFactory {
  fun shouldBeAvailable(project: Project): Boolean = true
  fun init(toolWindow: ToolWindow) {}
  suspend fun manage(toolWindow: ToolWindow, toolWindowManager: ToolWindowManager) {}
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

/** A tool window that a plug-in registers, with its factory. */
class ToolWindowEP(val id: String, val factory: ToolWindowFactory, val anchor: ToolWindowAnchor = ToolWindowAnchor.BOTTOM,
                   val canCloseContents: Boolean = false, val secondary: Boolean = false) {
  companion object {
    @JvmField val EP_NAME = ExtensionPointName<ToolWindowEP>("com.intellij.toolWindow")
  }
}
