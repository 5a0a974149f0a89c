// Stand-in for the platform's UI DSL helpers: turns the host's scaled pixels back into the client's unscaled ones.
package com.jetbrains.rd.ui.bedsl.util

import com.intellij.util.ui.JBUI
import kotlin.math.roundToInt

object BeUtil {
  fun descale(value: Int): Int = (value / JBUI.scale(1f)).roundToInt()
}
