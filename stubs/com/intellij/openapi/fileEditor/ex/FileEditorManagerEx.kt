// Stand-in for the IDE's file editor manager internals: the host's shared manager, the editor providers of a file, the document history.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.impl.IdeDocumentHistoryImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** The host's own file editor manager; the IDE registers it as the project's [FileEditorManager]. */
open class FileEditorManagerEx : FileEditorManager() {
  /** Runs [runnable], which publishes to the file editor topics. */
  fun notifyPublisher(runnable: Runnable) = runnable.run()

  companion object {
    @JvmStatic fun getInstanceEx(project: Project): FileEditorManagerEx = project.service<FileEditorManager>() as FileEditorManagerEx
  }
}

data class FileEditorWithProvider(val fileEditor: FileEditor, val provider: FileEditorProvider)

class FileEditorProviderManager {
  fun getProviderList(project: Project, file: VirtualFile): List<FileEditorProvider> =
    FileEditorProvider.EP_FILE_EDITOR_PROVIDER.extensionList.filter { it.accept(project, file) }

  suspend fun getProvidersAsync(project: Project, file: VirtualFile): List<FileEditorProvider> = getProviderList(project, file)

  companion object {
    @JvmStatic fun getInstance(): FileEditorProviderManager = service()
  }
}

abstract class IdeDocumentHistory {
  abstract fun onSelectionChanged()

  companion object {
    @JvmStatic fun getInstance(project: Project): IdeDocumentHistory = project.service<IdeDocumentHistoryImpl>()
  }
}
