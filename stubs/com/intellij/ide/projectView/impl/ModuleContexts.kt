// Stand-in for the project view's module helpers: the module a selected value stands for (a module, or its content root), and module groups.
package com.intellij.ide.projectView.impl

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory

data class ModuleGroup(val groupPath: List<String>) {
  companion object {
    @JvmField val ARRAY_DATA_KEY = DataKey.create<Array<ModuleGroup>>("moduleGroup.array.key")
  }
}

fun moduleContext(project: Project, element: Any?): Module? = when (element) {
  is Module -> element
  is PsiDirectory -> ModuleManager.getInstance(project).modules.firstOrNull { it.contentRoot == element.virtualFile.path }
  else -> null
}

fun moduleContexts(project: Project, elements: Array<out Any>): List<Module> = elements.mapNotNull { moduleContext(project, it) }.distinct()
