// Stand-in for the IDE's own tool window manager: the stand-in IDE shows no tool windows of its own user, so it has none to give or activate.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager

open class ToolWindowManagerImpl(val project: Project) : ToolWindowManager() {
  open fun getToolWindow(id: String): ToolWindow? = null

  open fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean) {}
}
