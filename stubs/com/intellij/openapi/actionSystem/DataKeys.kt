// Stand-in for the IDE's data keys: typed names of the data an action may ask for.
package com.intellij.openapi.actionSystem

import com.intellij.ide.CopyProvider
import com.intellij.ide.CutProvider
import com.intellij.ide.DeleteProvider
import com.intellij.ide.IdeView
import com.intellij.ide.PasteProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement

class DataKey<T : Any> private constructor(val name: String) {
  fun getData(dataContext: DataContext): T? = dataContext.getData(this)
  override fun toString() = name
  fun `is`(dataId: String): Boolean = name == dataId

  companion object {
    /**
     * Makes a new key on each call, and keys do not compare by name, while the platform's create
     * returns one shared key per name.
     */
    @JvmStatic fun <T : Any> create(name: String): DataKey<T> = DataKey(name)
  }
}

object CommonDataKeys {
  @JvmField val NAVIGATABLE_ARRAY = DataKey.create<Array<out Navigatable>>("navigatable.array")
  @JvmField val VIRTUAL_FILE = DataKey.create<VirtualFile>("virtualFile")
  @JvmField val PROJECT = DataKey.create<Project>("project")
}

object PlatformCoreDataKeys {
  @JvmField val MODULE = DataKey.create<Module>("module")
}

object PlatformDataKeys {
  @JvmField val COPY_PROVIDER = DataKey.create<CopyProvider>("copyProvider")
  @JvmField val CUT_PROVIDER = DataKey.create<CutProvider>("cutProvider")
  @JvmField val PASTE_PROVIDER = DataKey.create<PasteProvider>("pasteProvider")
  @JvmField val DELETE_ELEMENT_PROVIDER = DataKey.create<DeleteProvider>("deleteElementProvider")
  @JvmField val VIRTUAL_FILE_ARRAY = DataKey.create<Array<VirtualFile>>("virtualFileArray")
}

object LangDataKeys {
  @JvmField val IDE_VIEW = DataKey.create<IdeView>("IDEView")
  @JvmField val PSI_ELEMENT = DataKey.create<PsiElement>("psi.Element")
  @JvmField val PSI_ELEMENT_ARRAY = DataKey.create<Array<PsiElement>>("psi.Element.array")
  @JvmField val PASTE_TARGET_PSI_ELEMENT = DataKey.create<PsiElement>("psi.pasteTargetElement")
  @JvmField val MODULE_CONTEXT = DataKey.create<Module>("context.Module")
  @JvmField val MODULE_CONTEXT_ARRAY = DataKey.create<Array<Module>>("context.Module.Array")
}
