/*
 * Maps component classes to converters and picks one for any component by walking up its
 * superclass chain. The closest registered ancestor wins. Components with no match go to
 * ContainerConverter, which converts each child through toBeModel with the same options and
 * lifetime, so the whole tree is converted recursively.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.custom.NewItemSimplePopupPanelConverter
import java.awt.Component
import java.awt.Container
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.text.JTextComponent

/** The plug-in's converters, each for the component class it is registered for and that class's subclasses. */
object RdConverters {
  /**
   * A concurrent map, so register may be called from any thread while lookups run.
   */
  private val converters = ConcurrentHashMap<Class<*>, RdConverter<*>>()

  /**
   * The built-in converters are registered when the object is first used.
   */
  init {
    register(JLabel::class.java, JLabelConverter())
    register(JTextComponent::class.java, JTextComponentConverter())
    register(JList::class.java, JListConverter())
    register(JComboBox::class.java, JComboBoxConverter<Any?>())
    register(NewItemSimplePopupPanel::class.java, NewItemSimplePopupPanelConverter())
    register(EditorComponentImpl::class.java, EditorComponentConverter())
    register(ConsoleViewImpl::class.java, ConsoleViewConverter())
    register(LanguageConsoleImpl::class.java, LanguageConsoleConverter())
  }

  fun register(componentClass: Class<*>, converter: RdConverter<*>) {
    // A second registration for the same class replaces the first.
    converters[componentClass] = converter
  }

  /**
   * Only superclasses are walked; interfaces are never consulted. For example, JPasswordField goes
   * to JTextField and then finds the JTextComponent converter. The walk ends at Object's null
   * superclass, which gives null.
   */
  @Suppress("UNCHECKED_CAST")
  fun getConverter(componentClass: Class<*>): RdConverter<Component>? =
    generateSequence(componentClass) { it.superclass }.firstNotNullOfOrNull { converters[it] } as RdConverter<Component>?

  /** A component without a converter of its own: its children, one under the other. */
  internal object ContainerConverter : RdConverter<Component> {
    override fun convert(component: Component, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
      val grid = verticalGrid {
        // A component that isn't a Container gives an empty grid.
        for (child in (component as? Container)?.components.orEmpty()) row { child.toBeModel(trackOptions, lifetime) }
      }
      // Border, size and property tracking are added only for JComponents; a plain AWT component
      // gets the bare grid.
      return if (component is JComponent) grid.withComponentDefaults(component, trackOptions, lifetime) else grid
    }
  }
}

/** Converts the component by the converter registered for its class. */
fun Component.toBeModel(trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
  (RdConverters.getConverter(javaClass) ?: RdConverters.ContainerConverter).convert(this, trackOptions, lifetime)
