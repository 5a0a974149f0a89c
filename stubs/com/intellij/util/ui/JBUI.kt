// Stand-in for the IDE's UI scaling and theme names: sizes scale by the IDE's user scale (1 unless the host sets it).
package com.intellij.util.ui

import java.awt.Insets

object JBUI {
  @JvmStatic var userScale: Float = 1f

  @JvmStatic fun scale(f: Float): Float = f * userScale
  @JvmStatic fun scale(i: Int): Int = Math.round(i * userScale)

  object CurrentTheme {
    object StatusBar {
      object Widget {
        @JvmStatic fun borderName() = "StatusBar.Widget.border"
        @JvmStatic fun iconBorderName() = "StatusBar.Widget.iconBorder"
      }
    }
  }
}

/** Insets given in unscaled pixels and held scaled. */
class JBInsets(top: Int, left: Int, bottom: Int, right: Int) :
  Insets(JBUI.scale(top), JBUI.scale(left), JBUI.scale(bottom), JBUI.scale(right))
