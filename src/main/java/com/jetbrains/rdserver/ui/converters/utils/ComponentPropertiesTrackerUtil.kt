package com.jetbrains.rdserver.ui.converters.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.initDefaultProperties
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.beans.PropertyChangeListener
import javax.swing.JComponent

object ComponentPropertiesTrackerUtil {
  /** Sets the control's visibility, enabled state, focusability and tooltip from the component, and keeps them up to date if Swing changes are tracked. */
  fun JComponent.trackComponentDefaultProperties(trackOptions: TrackOptions, control: BeControl, lifetime: Lifetime) {
    control.initDefaultProperties(this)
    if (!trackOptions.componentChangeTrack) return
    val propertyListener = PropertyChangeListener { control.initDefaultProperties(this) }
    val visibilityListener = object : ComponentAdapter() {
      override fun componentShown(e: ComponentEvent?) = control.initDefaultProperties(this@trackComponentDefaultProperties)
      override fun componentHidden(e: ComponentEvent?) = control.initDefaultProperties(this@trackComponentDefaultProperties)
    }
    lifetime.bracketIfAlive({ addPropertyChangeListener(propertyListener); addComponentListener(visibilityListener) },
                            { removePropertyChangeListener(propertyListener); removeComponentListener(visibilityListener) })
  }

  /** Gives [handler] the component's property [name] now and, if Swing changes are tracked, each new value of it. */
  fun JComponent.trackComponentNamedProperty(name: String, trackOptions: TrackOptions, lifetime: Lifetime, handler: (Any?) -> Unit) {
    handler(getClientProperty(name))
    if (!trackOptions.componentChangeTrack) return
    val listener = PropertyChangeListener { handler(it.newValue) }
    lifetime.bracketIfAlive({ addPropertyChangeListener(name, listener) }, { removePropertyChangeListener(name, listener) })
  }
}
