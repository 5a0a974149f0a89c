// Stand-in for the IDE's tool window contents: a content, the manager of a tool window's contents and its listener.
package com.intellij.ui.content

import javax.swing.JComponent

class Content(val component: JComponent, val displayName: String?)

interface ContentManagerListener {
  fun contentAdded(content: Content) {}
  fun contentRemoved(content: Content) {}
}

interface ContentManager {
  val component: JComponent
  val contents: List<Content>
  val selectedContent: Content?
  fun addContent(content: Content)
  fun removeContent(content: Content)
  fun addContentManagerListener(listener: ContentManagerListener)
}
