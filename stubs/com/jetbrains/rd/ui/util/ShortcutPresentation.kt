// Stand-in for the platform's shortcut texts: each keystroke of a shortcut set as the client shows it.
package com.jetbrains.rd.ui.util

import com.intellij.openapi.actionSystem.ShortcutSet
import java.awt.event.KeyEvent

val ShortcutSet.stringPresentation: List<String>?
  get() = shortcuts.map { stroke ->
    listOf(KeyEvent.getModifiersExText(stroke.modifiers), KeyEvent.getKeyText(stroke.keyCode)).filter { it.isNotEmpty() }.joinToString("+")
  }.ifEmpty { null }
