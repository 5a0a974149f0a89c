/*
 * Keeps a tool window's contents in a list and their components in one border-layout panel. It
 * tracks the selected content and tells listeners after each add or remove.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.Disposable
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

/** The contents of a guest's tool window; the first one added is selected until it is removed. */
class BackendContentManager(val toolWindow: BackendToolWindow) : ContentManager, Disposable {
  override val component: JComponent = JPanel(BorderLayout())
  /**
   * Copy-on-write lists let listeners and dispose iterate over snapshots while contents change.
   */
  private val _contents = CopyOnWriteArrayList<Content>()
  private val listeners = CopyOnWriteArrayList<ContentManagerListener>()

  /**
   * Returns a copy, so callers cannot change the list.
   */
  override val contents: List<Content> get() = _contents.toList()

  override var selectedContent: Content? = null
    private set

  override fun addContent(content: Content) {
    _contents.add(content)
    component.add(content.component)
    // Adding never replaces an existing selection.
    if (selectedContent == null) selectedContent = content
    listeners.forEach { it.contentAdded(content) }
  }

  override fun removeContent(content: Content) {
    // Removing a content that is not held does nothing and notifies no one.
    if (!_contents.remove(content)) return
    component.remove(content.component)
    // Removing the selected content selects the first one left, or none.
    if (selectedContent == content) selectedContent = _contents.firstOrNull()
    listeners.forEach { it.contentRemoved(content) }
  }

  override fun addContentManagerListener(listener: ContentManagerListener) {
    listeners.add(listener)
  }

  override fun dispose() {
    // Listeners are cleared first, so removals during dispose notify none of them.
    listeners.clear()
    // Iterates a snapshot, so removing each content inside the loop is allowed.
    _contents.forEach(::removeContent)
  }
}
