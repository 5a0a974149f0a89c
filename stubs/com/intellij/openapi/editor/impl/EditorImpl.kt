// Stand-in for the IDE's editor implementation: an editor of a project, its content component in a scroll pane in an outer component; its painting can be suppressed.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

open class EditorImpl(document: Document, val project: Project?, val editorKind: EditorKind = EditorKind.MAIN_EDITOR) : Editor(document) {
  override val contentComponent: EditorComponentImpl by lazy { EditorComponentImpl(this) }
  val scrollPane: JScrollPane by lazy { JScrollPane(contentComponent) }
  val component: JComponent by lazy { JPanel(BorderLayout()).apply { add(scrollPane) } }
  var isPaintingSuppressed: Boolean = false
    private set

  fun suppressPainting(suppress: Boolean) {
    isPaintingSuppressed = suppress
    contentComponent.repaint()
  }
}
