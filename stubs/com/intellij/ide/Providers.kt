// Stand-in for the IDE's view and clipboard providers: what actions ask of a view to create, copy, cut, paste or delete its selected elements.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.psi.PsiDirectory

interface IdeView {
  fun getDirectories(): Array<PsiDirectory>
  fun getOrChooseDirectory(): PsiDirectory?
}

interface CopyProvider {
  fun isCopyEnabled(dataContext: DataContext): Boolean
}

interface CutProvider {
  fun isCutEnabled(dataContext: DataContext): Boolean
}

interface PasteProvider {
  fun isPasteEnabled(dataContext: DataContext): Boolean
}

interface DeleteProvider {
  fun canDeleteElement(dataContext: DataContext): Boolean
  fun deleteElement(dataContext: DataContext)
}
