// Stand-in for the IDE's copy/paste delegator: clipboard providers for a view's selected elements, enabled while there are some.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import javax.swing.JComponent

open class CopyPasteDelegator(val project: Project, val component: JComponent) {
  protected open fun getSelectedElements(dataContext: DataContext): Array<out PsiElement> = emptyArray()

  val copyProvider: CopyProvider = object : CopyProvider {
    // Enabled for any selection, while the platform also asks its copy handlers whether the
    // elements can be copied.
    override fun isCopyEnabled(dataContext: DataContext) = getSelectedElements(dataContext).isNotEmpty()
  }
  val cutProvider: CutProvider = object : CutProvider {
    override fun isCutEnabled(dataContext: DataContext) = getSelectedElements(dataContext).isNotEmpty()
  }
  val pasteProvider: PasteProvider = object : PasteProvider {
    override fun isPasteEnabled(dataContext: DataContext) = getSelectedElements(dataContext).isNotEmpty()
  }
}
