// Stand-in for the IDE's modules: a project's modules, each with its file and content root, and the module that holds a PSI element.
package com.intellij.openapi.module

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class Module(val name: String, val moduleFilePath: String, val contentRoot: String) {
  override fun toString() = "Module($name)"
}

/** The host's part: the modules of a project. */
class ModuleManager {
  val modules: MutableList<Module> = CopyOnWriteArrayList()

  companion object {
    @JvmStatic fun getInstance(project: Project): ModuleManager = project.service()
  }
}

class ModuleGrouper private constructor(private val project: Project) {
  val allModules: List<Module> get() = ModuleManager.getInstance(project).modules

  companion object {
    @JvmStatic fun instanceFor(project: Project): ModuleGrouper = ModuleGrouper(project)
  }
}

object ModuleUtilCore {
  /** The module whose content root holds the element's file. */
  @JvmStatic fun findModuleForPsiElement(element: PsiElement): Module? {
    val path = ((element as? PsiFileSystemItem) ?: element.containingFile)?.virtualFile?.path ?: return null
    return ModuleManager.getInstance(element.project).modules.firstOrNull { Path.of(path).startsWith(Path.of(it.contentRoot)) }
  }
}
