// Stand-in for the IDE loading the file editor parts, its own and the plug-in's descriptor's: the host's services, the text editor provider, a guest's file editor manager.
package host

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project

/** What the IDE does for an open project: its file editor manager, and the text editor provider until [parent] is disposed. */
fun loadFileEditors(project: Project, parent: Disposable) {
  project.registerService(FileEditorManager::class.java, FileEditorManagerEx::class.java)
  FileEditorProvider.EP_FILE_EDITOR_PROVIDER.registerExtension(TextEditorProvider(), parent)
}

/** What the IDE does when a guest opens [project]: its project session gets the plug-in's services (its file editor manager). */
fun openProjectForGuest(session: ClientAppSession, project: Project): ClientProjectSession =
  ClientSessionsManager.openProject(session, project).also { loadPlugin(it) }
