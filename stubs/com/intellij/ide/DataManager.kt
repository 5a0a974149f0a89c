// Stand-in for the IDE's data manager: a component's data context asks the component and its parents that provide data.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.components.service
import java.awt.Component

class DataManager {
  fun getDataContext(component: Component): DataContext = object : DataContext {
    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> getData(key: DataKey<T>): T? =
      generateSequence(component) { it.parent }.firstNotNullOfOrNull { (it as? DataProvider)?.getData(key.name) } as T?
  }

  companion object {
    @JvmStatic fun getInstance(): DataManager = service()
  }
}
