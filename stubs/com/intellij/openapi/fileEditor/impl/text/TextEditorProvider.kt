// Stand-in for the IDE's text editor provider: opens any file that is not a folder as a text editor of its document.
package com.intellij.openapi.fileEditor.impl.text

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

class TextEditorProvider : FileEditorProvider, DumbAware {
  override val editorTypeId: String get() = "text-editor"

  /**
   * Every valid file that is not a folder is taken, while the IDE's provider also turns away
   * binary files and files too large to load.
   */
  override fun accept(project: Project, file: VirtualFile): Boolean = file.isValid && !file.isDirectory

  override fun createEditor(project: Project, file: VirtualFile): FileEditor = TextEditorImpl(file)

  private class TextEditorImpl(override val file: VirtualFile) : UserDataHolderBase(), TextEditor {
    override val editor = Editor(FileDocumentManager.getInstance().getDocument(file)!!)
    override val component: JComponent get() = editor.contentComponent
    override fun dispose() {}
    override fun toString() = "TextEditor(${file.name})"
  }
}
