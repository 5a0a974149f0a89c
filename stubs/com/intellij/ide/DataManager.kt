// Stand-in for the IDE's data manager: a component's data context asks the component and its parents that provide data, or that have a provider registered.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.components.service
import java.awt.Component
import java.util.Collections
import java.util.WeakHashMap
import javax.swing.JComponent

class DataManager {
  fun getDataContext(component: Component): DataContext = object : DataContext {
    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> getData(key: DataKey<T>): T? =
      generateSequence(component) { it.parent }.firstNotNullOfOrNull { (it as? DataProvider ?: providers[it])?.getData(key.name) } as T?
  }

  companion object {
    private val providers = Collections.synchronizedMap(WeakHashMap<Component, DataProvider>())

    @JvmStatic fun getInstance(): DataManager = service()

    @JvmStatic fun registerDataProvider(component: JComponent, provider: DataProvider) {
      providers[component] = provider
    }

    @JvmStatic fun removeDataProvider(component: JComponent) {
      providers.remove(component)
    }
  }
}
