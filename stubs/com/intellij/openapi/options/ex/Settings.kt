// Stand-in for the IDE's settings dialog API: the settings that a configurable finds in its data context, and the component of a configurable's page.
package com.intellij.openapi.options.ex

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import javax.swing.JComponent
import javax.swing.JPanel
import org.jetbrains.concurrency.Promise

abstract class Settings(@Suppress("UNUSED_PARAMETER") groups: List<ConfigurableGroup>) {
  /** Shows [configurable]'s page. */
  fun select(configurable: Configurable?): Promise<in Any?> = selectImpl(configurable)

  protected abstract fun selectImpl(configurable: Configurable?): Promise<in Any?>

  companion object {
    @JvmField val KEY = DataKey.create<Settings>("SettingsEditor")
  }
}

object ConfigurableCardPanel {
  /** The configurable's component, filled from its settings. */
  @JvmStatic fun createConfigurableComponent(configurable: Configurable): JComponent {
    val component = configurable.createComponent() ?: JPanel()
    configurable.reset()
    return component
  }
}
