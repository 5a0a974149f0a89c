package com.jetbrains.rdserver.actions.timestamps

import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.util.PsiUtilCore

/** A guest's project-view selection at the time of its action: the paths of the selected files and folders. */
class BackendProjectViewSelection(val paths: List<String>) {
  /** The project-view nodes of the selected items that still exist in the session's project. */
  fun getNodes(session: ClientProjectSession): List<AbstractTreeNode<*>> = paths.mapNotNull { path ->
    val file = VirtualFile(path)
    PsiUtilCore.findFileSystemItem(session.project, file)?.let { ProjectViewNode(session.project, it, file) }
  }
}
