// Stand-in for the IDE's configurable API: settings pages with their component, apply, reset and is-modified, as plug-ins declare them.
package com.intellij.openapi.options

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.HtmlChunk
import java.awt.Component
import javax.swing.JComponent

interface UnnamedConfigurable {
  fun createComponent(): JComponent?
  val isModified: Boolean
  @Throws(ConfigurationException::class)
  fun apply()
  fun reset() {}
  fun disposeUIResources() {}
}

interface Configurable : UnnamedConfigurable {
  val displayName: String

  /** A configurable that shows a component of its own above its page. */
  interface TopComponentProvider {
    fun getCenterComponent(controller: TopComponentController): Component
  }

  interface TopComponentController {
    fun setLeftComponent(component: Component?)
    fun showProgress(start: Boolean)
  }

  companion object {
    @JvmField val APPLICATION_CONFIGURABLE = ExtensionPointName<ConfigurableEP>("com.intellij.applicationConfigurable")
    @JvmField val PROJECT_CONFIGURABLE = ExtensionPointName<ConfigurableEP>("com.intellij.projectConfigurable")
  }
}

/** A configurable as a plug-in declares it: its id, its group, and how it is made (with the project, for a project's settings). */
class ConfigurableEP(val id: String, val groupId: String = "other", private val factory: (Project?) -> Configurable) {
  fun createConfigurable(project: Project?): Configurable = factory(project)
}

interface ConfigurableGroup {
  fun getDisplayName(): String
  fun getConfigurables(): Array<Configurable>
}

class ConfigurationException(message: String, val title: String? = null) : Exception(message) {
  val messageHtml: HtmlChunk get() = HtmlChunk.text(message.orEmpty())
}
