// Stand-in for the platform's UI DSL helpers: turns the host's scaled pixels back into the client's unscaled ones.
package com.jetbrains.rd.ui.bedsl.util

import com.intellij.openapi.ui.popup.Balloon
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.ide.model.BePosition
import kotlin.math.roundToInt

object BeUtil {
  fun descale(value: Int): Int = (value / JBUI.scale(1f)).roundToInt()

  fun toBePosition(position: Balloon.Position?): BePosition? = when (position) {
    Balloon.Position.below -> BePosition.Below
    Balloon.Position.above -> BePosition.Above
    Balloon.Position.atLeft -> BePosition.Left
    Balloon.Position.atRight -> BePosition.Right
    null -> null
  }
}
