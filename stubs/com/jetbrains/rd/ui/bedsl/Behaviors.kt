// Stand-in for the platform's UI DSL behaviours: custom shortcuts and double clicks that the client reports on a control.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeCustomShortcut
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.KeyStroke

private fun BeControl.behaviors() = this as? BeBehaviorControl ?: BeBehaviorControl(this)

fun BeControl.withCustomShortcut(lifetime: Lifetime, keyStroke: KeyStroke, consume: Boolean, action: () -> Unit): BeBehaviorControl =
  behaviors().apply {
    customShortcuts.add(BeCustomShortcut(keyStroke, consume).also { it.pressed.advise(lifetime) { action() } })
  }

fun BeControl.withDoubleClick(lifetime: Lifetime, action: () -> Unit): BeBehaviorControl =
  behaviors().apply { doubleClick.advise(lifetime) { action() } }
