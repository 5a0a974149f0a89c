/*
 * Publishes project view data for a backend client session: the selected nodes, their files, PSI
 * elements, modules and module contexts, plus copy, cut, paste and delete providers. dataSnapshot
 * reads the session and selection from the snapshot and defines two local lookups, nodes() and
 * psiItems(), from which most published values are built. Most values go through sink.lazy, so
 * each is computed only when asked for and reads the selection again on every request. The
 * clipboard and delete providers are set only when the client has file write access.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.CopyPasteDelegator
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.ide.projectView.impl.moduleContext
import com.intellij.ide.projectView.impl.moduleContexts
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.module.ModuleGrouper
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.util.PsiUtilCore
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.projectView.BackendIdeView
import javax.swing.JPanel

class BackendProjectViewDataProvider : BackendActionDataProvider {
  override fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot) {
    // Without a session or a selection nothing is written to the sink.
    val clientProjectSession = snapshot[BackendDataKeys.PROJECT_SESSION] ?: return
    val projectViewSelection: BackendProjectViewSelection = snapshot[BackendDataKeys.PROJECT_VIEW_SELECTION] ?: return

    // Selected project view nodes, or null when nothing usable is selected
    fun nodes(): List<ProjectViewNode<*>>? =
      projectViewSelection.getNodes(clientProjectSession)
        .mapNotNull { it as? ProjectViewNode<*> }
        .takeIf { it.isNotEmpty() }

    // File system items of the selected nodes, or null when there are none
    fun psiItems(): List<PsiFileSystemItem>? =
      nodes()
        ?.mapNotNull { node -> findPsiFileSystemItem(node) }
        ?.takeIf { it.isNotEmpty() }

    val project = clientProjectSession.project
    // A fresh JPanel is passed as the component, and the selected elements come from psiItems() on
    // each call. The result is an empty array when no file system items resolve.
    val delegator = object : CopyPasteDelegator(project, JPanel()) {
      override fun getSelectedElements(dataContext: DataContext): Array<PsiFileSystemItem> {
        return psiItems()?.toTypedArray() ?: arrayOf()
      }
    }

    sink[LangDataKeys.IDE_VIEW] = BackendIdeView { psiItems() }
    
    // Each provider is set only when the client has file write access; otherwise the sink receives
    // null for that key.
    sink[PlatformDataKeys.COPY_PROVIDER] = withCheckingPermissions(clientProjectSession) { delegator.copyProvider }
    sink[PlatformDataKeys.CUT_PROVIDER] = withCheckingPermissions(clientProjectSession) { delegator.cutProvider }
    sink[PlatformDataKeys.PASTE_PROVIDER] = withCheckingPermissions(clientProjectSession) { delegator.pasteProvider }
    sink[PlatformDataKeys.DELETE_ELEMENT_PROVIDER] = withCheckingPermissions(clientProjectSession) { BackendProjectViewDeleteElementProvider }

    // Navigatables are the selected nodes themselves, or null when none are selected.
    sink.lazy(CommonDataKeys.NAVIGATABLE_ARRAY) {
      nodes()
        ?.toTypedArray()
    }

    sink.lazy(PlatformDataKeys.VIRTUAL_FILE_ARRAY) {
      psiItems()
        ?.map { it.virtualFile }
        ?.toTypedArray()
    }

    sink.lazy(CommonDataKeys.VIRTUAL_FILE) {
      psiItems()
        ?.firstOrNull()
        ?.virtualFile
    }

    sink.lazy(LangDataKeys.PSI_ELEMENT_ARRAY) {
      nodes()
        ?.mapNotNull { it.value as? PsiElement }
        ?.toTypedArray()
    }

    sink.lazy(LangDataKeys.PSI_ELEMENT) {
      nodes()
        ?.asSequence()
        ?.mapNotNull { it.value as? PsiElement }
        ?.firstOrNull()
    }

    // For a selection of file a/b.txt and directory c, c is used; with only a/b.txt selected, its
    // containing directory a is used.
    sink.lazy(LangDataKeys.PASTE_TARGET_PSI_ELEMENT) {
      // prefer a selected directory, otherwise the directory of the first selected file
      psiItems()?.filterIsInstance<PsiDirectory>()?.firstOrNull()
      ?: psiItems()?.firstNotNullOfOrNull { (it as? PsiFile)?.containingDirectory }
    }

    // Files from a single module yield that module; files spread over two modules, or files where
    // no module resolves, yield null.
    sink.lazy(PlatformCoreDataKeys.MODULE) {
      psiItems()
        ?.mapNotNull { ModuleUtilCore.findModuleForPsiElement(it) }
        ?.distinct()
        ?.singleOrNull()
    }

    // Only a selection of exactly one node gets a module context.
    sink.lazy(LangDataKeys.MODULE_CONTEXT) {
      nodes()
        ?.singleOrNull()
        ?.let { moduleContext(clientProjectSession.project, it.value) }
    }

    sink.lazy(LangDataKeys.MODULE_CONTEXT_ARRAY) {
      // With no nodes selected, moduleContexts is called with an empty array.
      val elementArray = nodes()
                           ?.mapNotNull { it.value }
                           ?.toTypedArray()
                         ?: arrayOf()
      val moduleContexts = moduleContexts(clientProjectSession.project, elementArray)
      moduleContexts.toTypedArray()
    }

    // Built from all modules of the project regardless of the selection, with one group per module
    // file path.
    sink.lazy(ModuleGroup.ARRAY_DATA_KEY) {
      ModuleGrouper.instanceFor(clientProjectSession.project).allModules
        .map { ModuleGroup(listOf(it.moduleFilePath)) }
        .toTypedArray()
    }
  }

  private fun <T> withCheckingPermissions(clientProjectSession: ClientProjectSession, getter: () -> T?): T? {
    return if (ClientPermissionManager.getInstance(clientProjectSession).hasFileWriteAccess()) {
      getter()
    } else {
      null
    }
  }

  /**
   * Resolves the file system item of a node: its value, the containing file of a PSI value,
   * or the item found for the virtual file of a [ProjectViewNode].
   */
  private fun findPsiFileSystemItem(node: AbstractTreeNode<*>): PsiFileSystemItem? {
    (node.value as? PsiFileSystemItem)?.let { return it }
    (node.value as? PsiElement)?.let { return it.containingFile }
    // Reached only when the value is neither a file system item nor a PSI element. Nodes that are
    // not project view nodes, or that have no virtual file, give null.
    val projectViewNode = node as? ProjectViewNode<*>
    val file = projectViewNode?.virtualFile ?: return null
    return PsiUtilCore.findFileSystemItem(projectViewNode.project, file)
  }
}
