// Stand-in for the IDE's UI utilities: marks a component as focused for painting; texts whose mnemonic character follows an '&'.
package com.intellij.util.ui

import javax.swing.JComponent

object UIUtil {
  private const val FOCUSED_KEY = "UIUtil.markedAsFocused"

  @JvmStatic fun markAsFocused(component: JComponent, value: Boolean) = component.putClientProperty(FOCUSED_KEY, if (value) true else null)

  /** Where the mnemonic character stands once the '&' is taken out; -1 if there is none. */
  @JvmStatic fun getDisplayMnemonicIndex(text: String): Int {
    val index = text.indexOf('&')
    return if (index in 0 until text.length - 1) index else -1
  }

  @JvmStatic fun removeMnemonic(text: String): String {
    val index = getDisplayMnemonicIndex(text)
    return if (index < 0) text else text.removeRange(index, index + 1)
  }
}
