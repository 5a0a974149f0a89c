// Stand-in for the IDE's file editor API: editors of a file, the providers that make them, and a composite of a file's editors.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

interface FileEditor : UserDataHolder, Disposable {
  val file: VirtualFile
  val component: JComponent
}

interface TextEditor : FileEditor {
  val editor: Editor
}

interface FileEditorProvider {
  val editorTypeId: String
  fun accept(project: Project, file: VirtualFile): Boolean
  fun createEditor(project: Project, file: VirtualFile): FileEditor

  companion object {
    @JvmField val EP_FILE_EDITOR_PROVIDER = ExtensionPointName<FileEditorProvider>("com.intellij.fileEditorProvider")
  }
}

interface FileEditorComposite {
  val allEditors: List<FileEditor>

  companion object {
    /** What an open request gives when no editor could be opened. */
    @JvmField val EMPTY: FileEditorComposite = object : FileEditorComposite {
      override val allEditors: List<FileEditor> get() = emptyList()
      override fun toString() = "FileEditorComposite.EMPTY"
    }
  }
}

object FileEditorManagerKeys {
  @JvmField val DUMB_AWARE = Key.create<Boolean>("DUMB_AWARE")
}
