package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.awt.Container
import java.util.concurrent.ConcurrentHashMap

/** The plug-in's converters, each for the component class it is registered for and that class's subclasses. */
object RdConverters {
  private val converters = ConcurrentHashMap<Class<*>, RdConverter<*>>()

  fun register(componentClass: Class<*>, converter: RdConverter<*>) {
    converters[componentClass] = converter
  }

  @Suppress("UNCHECKED_CAST")
  fun getConverter(componentClass: Class<*>): RdConverter<Component>? =
    generateSequence(componentClass) { it.superclass }.firstNotNullOfOrNull { converters[it] } as RdConverter<Component>?

  /** A component without a converter of its own: its children, one under the other. */
  internal object ContainerConverter : RdConverter<Component> {
    override fun convert(component: Component, trackOptions: TrackOptions, lifetime: Lifetime): BeControl = verticalGrid {
      for (child in (component as? Container)?.components.orEmpty()) row { child.toBeModel(trackOptions, lifetime) }
    }
  }
}

/** Converts the component by the converter registered for its class. */
fun Component.toBeModel(trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
  (RdConverters.getConverter(javaClass) ?: RdConverters.ContainerConverter).convert(this, trackOptions, lifetime)
