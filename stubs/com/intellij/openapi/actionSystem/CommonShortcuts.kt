// Stand-in for the IDE's common shortcuts, as the keys they stand for.
package com.intellij.openapi.actionSystem

import java.awt.event.KeyEvent
import javax.swing.KeyStroke

object CommonShortcuts {
  @JvmField val ENTER: KeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)
  @JvmStatic fun getMoveUp(): KeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0)
  @JvmStatic fun getMoveDown(): KeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0)
}
