// Stand-in for the IDE's shortcuts: the keystrokes an action is bound to.
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

interface ShortcutSet {
  val shortcuts: List<KeyStroke>
}

/** Something that brings its own shortcut. */
interface ShortcutProvider {
  val shortcut: ShortcutSet?
}
