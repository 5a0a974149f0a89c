// Stand-in for the IDE's settings tree: the project a configurable's messages belong to.
package com.intellij.openapi.options.newEditor

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project

object SettingsTreeView {
  @JvmStatic fun prepareProject(project: Project?, @Suppress("UNUSED_PARAMETER") configurable: Configurable): Project? = project
}
