// Stand-in for the IDE's image helper: a plain buffered image.
package com.intellij.util.ui

import java.awt.GraphicsConfiguration
import java.awt.image.BufferedImage

object ImageUtil {
  @Suppress("UNUSED_PARAMETER")
  @JvmStatic fun createImage(gc: GraphicsConfiguration?, width: Int, height: Int, type: Int) = BufferedImage(width, height, type)
}
