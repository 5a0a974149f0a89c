// Stand-in for the IDE's editor implementation: an editor of a project whose content component gives the project as data.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import javax.swing.JComponent

open class EditorImpl(document: Document, val project: Project?) : Editor(document) {
  override val contentComponent: EditorComponentImpl by lazy { EditorComponentImpl(this) }
}

class EditorComponentImpl(val editor: EditorImpl) : JComponent(), DataProvider {
  override fun getData(dataId: String): Any? = if (dataId == CommonDataKeys.PROJECT.name) editor.project else null
}
