// Stand-in for the IDE's UI utilities: marks a component as focused for painting.
package com.intellij.util.ui

import javax.swing.JComponent

object UIUtil {
  private const val FOCUSED_KEY = "UIUtil.markedAsFocused"

  @JvmStatic fun markAsFocused(component: JComponent, value: Boolean) = component.putClientProperty(FOCUSED_KEY, if (value) true else null)
}
