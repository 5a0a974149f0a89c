// Stand-in for the IDE's content watcher: a tool window is available while its content manager holds contents.
package com.intellij.ide.impl

import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener

object ContentManagerWatcher {
  @JvmStatic fun watchContentManager(toolWindow: ToolWindow, contentManager: ContentManager) {
    toolWindow.setAvailable(contentManager.contents.isNotEmpty())
    contentManager.addContentManagerListener(object : ContentManagerListener {
      override fun contentAdded(content: Content) = toolWindow.setAvailable(true)
      override fun contentRemoved(content: Content) = toolWindow.setAvailable(contentManager.contents.isNotEmpty())
    })
  }
}
