/*
 * Highlights options in a settings page's Swing tree as the client's search text changes. Each
 * filter change first restores the options lit before. It then paints a fixed background on every
 * label or button whose text contains the filter, ignoring case.
 */
package com.jetbrains.rdserver.options

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import java.awt.Color
import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JLabel

/** Lights up, in the configurables' components, the options whose text holds what the client searches the settings for. */
class BackendSpotlightsManager(
  project: Project?,
  groups: List<ConfigurableGroup>,
  private val session: RemoteSettingsSession,
  lifetime: Lifetime,
  scope: CoroutineScope,
) {
  fun installSpotlightPainter(component: JComponent, @Suppress("UNUSED_PARAMETER") configurable: Configurable, lifetime: Lifetime) {
    // Keeps each lit option's earlier opacity and background, so both can be put back.
    val lit = HashMap<JComponent, Pair<Boolean, Color?>>()
    fun clear() {
      lit.forEach { (option, state) -> option.isOpaque = state.first; option.background = state.second }
      lit.clear()
    }
    session.searchFilter.advise(lifetime) { filter ->
      clear()
      // A filter of only whitespace clears and lights nothing.
      if (filter.isNotBlank()) {
        options(component).filter { it.second.contains(filter, ignoreCase = true) }.forEach { (option, _) ->
          lit[option] = option.isOpaque to option.background
          // Opacity is forced on, since a non-opaque component does not paint its background.
          option.isOpaque = true
          option.background = SPOTLIGHT
        }
      }
      // Repaints after clearing too, so an emptied filter removes the highlight on screen.
      component.repaint()
    }
    // Ending the lifetime restores every lit option.
    lifetime.onTermination { clear() }
  }

  /**
   * JLabel and AbstractButton are Containers too, so they must be matched first; they are treated
   * as leaves, and any other container is searched depth first.
   */
  private fun options(component: Component): Sequence<Pair<JComponent, String>> = when (component) {
    is JLabel -> sequenceOf(component to component.text.orEmpty())
    is AbstractButton -> sequenceOf(component to component.text.orEmpty())
    is Container -> component.components.asSequence().flatMap { options(it) }
    else -> emptySequence()
  }

  private companion object {
    val SPOTLIGHT = Color(255, 230, 120)
  }
}
