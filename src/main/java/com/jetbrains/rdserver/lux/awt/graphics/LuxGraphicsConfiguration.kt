/*
 * Describes one client screen to AWT as a graphics configuration with a device of its own, so code
 * asking for bounds, device or scale gets the client's values.
 */
package com.jetbrains.rdserver.lux.awt.graphics

import java.awt.GraphicsConfiguration
import java.awt.GraphicsDevice
import java.awt.Rectangle
import java.awt.geom.AffineTransform
import java.awt.image.ColorModel

/** A screen of the client, with its bounds and scale. */
class LuxGraphicsConfiguration(private val screenBounds: Rectangle, val scale: Double) : GraphicsConfiguration() {
  /**
   * The device lists this configuration as its only one and its default, so device and
   * configuration refer to each other.
   */
  private val screen = object : GraphicsDevice() {
    override fun getType() = TYPE_RASTER_SCREEN
    override fun getIDstring() = "Lux $screenBounds"
    override fun getConfigurations() = arrayOf<GraphicsConfiguration>(this@LuxGraphicsConfiguration)
    override fun getDefaultConfiguration() = this@LuxGraphicsConfiguration
  }

  override fun getDevice(): GraphicsDevice = screen
  override fun getColorModel(): ColorModel = ColorModel.getRGBdefault()
  override fun getColorModel(transparency: Int): ColorModel = ColorModel.getRGBdefault()
  /**
   * With scale 2.0, a user-space point (10, 5) maps to (20, 10); the normalizing transform stays
   * identity.
   */
  override fun getDefaultTransform(): AffineTransform = AffineTransform.getScaleInstance(scale, scale)
  override fun getNormalizingTransform() = AffineTransform()
  /**
   * Hands out a copy, so callers cannot change the stored bounds.
   */
  override fun getBounds() = Rectangle(screenBounds)
  override fun toString() = "LuxGraphicsConfiguration($screenBounds, scale=$scale)"
}
