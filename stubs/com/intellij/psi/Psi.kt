// Stand-in for the IDE's PSI: elements of a project's files; file system items stand for the files and folders themselves.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

interface PsiElement {
  val project: Project
  val containingFile: PsiFile?
  fun delete()
}

abstract class PsiFileSystemItem(override val project: Project, val virtualFile: VirtualFile) : PsiElement {
  override fun delete() {
    // A failed deletion goes unnoticed here because the result of deleteRecursively is dropped,
    // while the IDE's delete throws IncorrectOperationException.
    File(virtualFile.path).deleteRecursively()
  }

  override fun equals(other: Any?) = other != null && other.javaClass == javaClass && (other as PsiFileSystemItem).virtualFile == virtualFile
  override fun hashCode() = virtualFile.hashCode()
  override fun toString() = "${javaClass.simpleName}(${virtualFile.name})"
}

class PsiDirectory(project: Project, virtualFile: VirtualFile) : PsiFileSystemItem(project, virtualFile) {
  override val containingFile: PsiFile? get() = null
}

class PsiFile(project: Project, virtualFile: VirtualFile) : PsiFileSystemItem(project, virtualFile) {
  override val containingFile: PsiFile get() = this
  val containingDirectory: PsiDirectory? get() = File(virtualFile.path).parent?.let { PsiDirectory(project, VirtualFile(it)) }
}
