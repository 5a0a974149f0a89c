// Stand-in for the IDE's PSI utilities: the PSI file of the document an editor shows.
package com.intellij.psi.util

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

object PsiUtilBase {
  @JvmStatic fun getPsiFileInEditor(editor: Editor, project: Project): PsiFile? =
    FileDocumentManager.getInstance().getFile(editor.document)?.let { PsiFile(project, it) }
}
