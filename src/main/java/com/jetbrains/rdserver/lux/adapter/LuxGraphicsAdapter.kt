/*
 * Renders a window off screen for one client and ships its pixels as frames. The graphics handed
 * out by createGraphics draw into a back buffer sized to the window times the display scale, and
 * their draw calls bump a shared counter. flush sends the whole buffer only when that counter is
 * above zero, then resets it. dispose stops drawing and counting on graphics already handed out,
 * since they all check the same flag.
 */
package com.jetbrains.rdserver.lux.adapter

import com.jetbrains.rd.ide.model.LxFrame
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import java.awt.Color
import java.awt.Composite
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.Image
import java.awt.Paint
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.Stroke
import java.awt.Window
import java.awt.font.GlyphVector
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.awt.image.BufferedImageOp
import java.awt.image.ImageObserver
import java.awt.image.RenderedImage
import java.awt.image.renderable.RenderableImage
import java.text.AttributedCharacterIterator
import kotlin.math.ceil

/**
 * Collects a window's painting for one client: the graphics it creates draw into a back buffer and count their
 * draw operations; [flush] sends the frame to the client when there are new ones.
 */
class LuxGraphicsAdapter(val connection: LuxHostConnection, private val model: LxPanel, private val window: Window) {
  /**
   * Display scale from setGraphicsConfiguration; only the x scale is read and applied to both
   * axes, and it stays 1.0 until set.
   */
  private var scale = 1.0
  /**
   * Draw calls since the last flush or clear, shared by all graphics this adapter created.
   */
  private var operations = 0
  /**
   * Checked by each draw call and by flush; dispose sets it and nothing resets it.
   */
  private var disposed = false
  private var background: Color = Color.WHITE
  /**
   * A 1x1 image for measuring text, made on the first measurement.
   */
  private val metricsImage by lazy { BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB) }

  /**
   * Kept while the window keeps its scaled size, replaced with its pixels lost when the size
   * changes, and null after dispose.
   */
  var backBuffer: BufferedImage? = null
    private set
  /**
   * Starting color and font of each new graphics; changing them does not reach graphics already
   * created.
   */
  var color: Color = Color.BLACK
  var font: Font = Font(Font.DIALOG, Font.PLAIN, 12)

  /**
   * Only graphics created after this call get the new background; those already handed out keep
   * theirs.
   */
  fun setBackground(c: Color) {
    background = c
  }

  fun setGraphicsConfiguration(gc: GraphicsConfiguration) {
    scale = gc.defaultTransform.scaleX
  }

  fun createGraphics(): Graphics2D {
    // E.g. a 101 by 50 window at scale 1.5 needs ceil(151.5) = 152 by 75 pixels; a zero-width
    // window still gets one column.
    val width = ceil(maxOf(window.width, 1) * scale).toInt()
    val height = ceil(maxOf(window.height, 1) * scale).toInt()
    // Reused only at the exact size, so earlier paint survives between graphics of an unchanged
    // window.
    val buffer = backBuffer?.takeIf { it.width == width && it.height == height }
                 ?: BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { backBuffer = it }
    val g = buffer.createGraphics()
    // Callers draw in window coordinates; the scale maps them to buffer pixels.
    g.scale(scale, scale)
    g.color = color
    g.font = font
    g.background = background
    return CollectingGraphics(g)
  }

  /** Measures on an image of its own, leaving the back buffer and the draw count alone. */
  fun getFontMetrics(font: Font): FontMetrics {
    val g = metricsImage.createGraphics()
    try {
      g.scale(scale, scale)
      // Scaled like the graphics from createGraphics, so measurements agree with what is drawn.
      return g.getFontMetrics(font)
    }
    finally {
      g.dispose()
    }
  }

  fun drawOperationsCollected(): Int = operations

  /**
   * Drops pending draws from the count without touching the buffer, so the next flush sends
   * nothing until something new is drawn.
   */
  fun clear() {
    operations = 0
  }

  fun flush() {
    val buffer = backBuffer ?: return
    // Both disposal and an empty count skip sending.
    if (disposed || operations == 0) return
    operations = 0
    // The frame carries every pixel as one ARGB int, row by row: a 152 by 75 buffer sends 11400
    // ints, with pixel (x, y) at y * 152 + x.
    model.frames.fire(LxFrame(buffer.width, buffer.height, buffer.getRGB(0, 0, buffer.width, buffer.height, null, 0, buffer.width)))
  }

  fun dispose() {
    // Graphics still held by callers see this flag and stop drawing.
    disposed = true
    backBuffer = null
    // The count is cleared too, so nothing pending is sent.
    clear()
  }

  /** Draws into the back buffer and counts each draw operation, unless the adapter is disposed. */
  private inner class CollectingGraphics(private val g: Graphics2D) : Graphics2D() {
    /**
     * Returns default without drawing or counting once disposed; otherwise each call adds exactly
     * one to the count, however much it paints.
     */
    private inline fun <T> draw(default: T, operation: () -> T): T {
      if (disposed) return default
      operations++
      return operation()
    }

    /**
     * Copies from create are wrapped too, so their draws count toward this adapter.
     */
    override fun create(): Graphics = CollectingGraphics(g.create() as Graphics2D)
    /**
     * Frees only the delegate; the back buffer and the count stay.
     */
    override fun dispose() = g.dispose()

    override fun draw(s: Shape) = draw(Unit) { g.draw(s) }
    override fun fill(s: Shape) = draw(Unit) { g.fill(s) }
    override fun drawLine(x1: Int, y1: Int, x2: Int, y2: Int) = draw(Unit) { g.drawLine(x1, y1, x2, y2) }
    override fun fillRect(x: Int, y: Int, width: Int, height: Int) = draw(Unit) { g.fillRect(x, y, width, height) }
    /**
     * Clearing, like copyArea, counts as a draw because it changes the buffer's pixels.
     */
    override fun clearRect(x: Int, y: Int, width: Int, height: Int) = draw(Unit) { g.clearRect(x, y, width, height) }
    override fun drawRoundRect(x: Int, y: Int, width: Int, height: Int, arcWidth: Int, arcHeight: Int) =
      draw(Unit) { g.drawRoundRect(x, y, width, height, arcWidth, arcHeight) }
    override fun fillRoundRect(x: Int, y: Int, width: Int, height: Int, arcWidth: Int, arcHeight: Int) =
      draw(Unit) { g.fillRoundRect(x, y, width, height, arcWidth, arcHeight) }
    override fun drawOval(x: Int, y: Int, width: Int, height: Int) = draw(Unit) { g.drawOval(x, y, width, height) }
    override fun fillOval(x: Int, y: Int, width: Int, height: Int) = draw(Unit) { g.fillOval(x, y, width, height) }
    override fun drawArc(x: Int, y: Int, width: Int, height: Int, startAngle: Int, arcAngle: Int) =
      draw(Unit) { g.drawArc(x, y, width, height, startAngle, arcAngle) }
    override fun fillArc(x: Int, y: Int, width: Int, height: Int, startAngle: Int, arcAngle: Int) =
      draw(Unit) { g.fillArc(x, y, width, height, startAngle, arcAngle) }
    override fun drawPolyline(xPoints: IntArray, yPoints: IntArray, nPoints: Int) = draw(Unit) { g.drawPolyline(xPoints, yPoints, nPoints) }
    override fun drawPolygon(xPoints: IntArray, yPoints: IntArray, nPoints: Int) = draw(Unit) { g.drawPolygon(xPoints, yPoints, nPoints) }
    override fun fillPolygon(xPoints: IntArray, yPoints: IntArray, nPoints: Int) = draw(Unit) { g.fillPolygon(xPoints, yPoints, nPoints) }
    override fun copyArea(x: Int, y: Int, width: Int, height: Int, dx: Int, dy: Int) = draw(Unit) { g.copyArea(x, y, width, height, dx, dy) }
    override fun drawString(str: String, x: Int, y: Int) = draw(Unit) { g.drawString(str, x, y) }
    override fun drawString(str: String, x: Float, y: Float) = draw(Unit) { g.drawString(str, x, y) }
    override fun drawString(iterator: AttributedCharacterIterator, x: Int, y: Int) = draw(Unit) { g.drawString(iterator, x, y) }
    override fun drawString(iterator: AttributedCharacterIterator, x: Float, y: Float) = draw(Unit) { g.drawString(iterator, x, y) }
    override fun drawGlyphVector(gv: GlyphVector, x: Float, y: Float) = draw(Unit) { g.drawGlyphVector(gv, x, y) }
    /**
     * After dispose the image calls report true, as if the image had been drawn fully.
     */
    override fun drawImage(img: Image?, x: Int, y: Int, observer: ImageObserver?) = draw(true) { g.drawImage(img, x, y, observer) }
    override fun drawImage(img: Image?, x: Int, y: Int, width: Int, height: Int, observer: ImageObserver?) =
      draw(true) { g.drawImage(img, x, y, width, height, observer) }
    override fun drawImage(img: Image?, x: Int, y: Int, bgcolor: Color?, observer: ImageObserver?) =
      draw(true) { g.drawImage(img, x, y, bgcolor, observer) }
    override fun drawImage(img: Image?, x: Int, y: Int, width: Int, height: Int, bgcolor: Color?, observer: ImageObserver?) =
      draw(true) { g.drawImage(img, x, y, width, height, bgcolor, observer) }
    override fun drawImage(img: Image?, dx1: Int, dy1: Int, dx2: Int, dy2: Int, sx1: Int, sy1: Int, sx2: Int, sy2: Int, observer: ImageObserver?) =
      draw(true) { g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer) }
    override fun drawImage(img: Image?, dx1: Int, dy1: Int, dx2: Int, dy2: Int, sx1: Int, sy1: Int, sx2: Int, sy2: Int, bgcolor: Color?,
                           observer: ImageObserver?) =
      draw(true) { g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer) }
    override fun drawImage(img: Image?, xform: AffineTransform?, obs: ImageObserver?) = draw(true) { g.drawImage(img, xform, obs) }
    /**
     * This form returns nothing, so its default is Unit.
     */
    override fun drawImage(img: BufferedImage?, op: BufferedImageOp?, x: Int, y: Int) = draw(Unit) { g.drawImage(img, op, x, y) }
    override fun drawRenderedImage(img: RenderedImage?, xform: AffineTransform?) = draw(Unit) { g.drawRenderedImage(img, xform) }
    override fun drawRenderableImage(img: RenderableImage?, xform: AffineTransform?) = draw(Unit) { g.drawRenderableImage(img, xform) }

    /**
     * From here on, queries and state changes go straight to the delegate without counting, so a
     * graphics that only sets color or transform causes no frame.
     */
    override fun hit(rect: Rectangle, s: Shape, onStroke: Boolean) = g.hit(rect, s, onStroke)
    /**
     * Reports the configuration of the image buffer, not of the window's screen.
     */
    override fun getDeviceConfiguration(): GraphicsConfiguration = g.deviceConfiguration
    override fun getFontRenderContext() = g.fontRenderContext
    override fun getFontMetrics(f: Font): FontMetrics = g.getFontMetrics(f)
    override fun getColor(): Color = g.color
    override fun setColor(c: Color?) { g.color = c }
    override fun getFont(): Font = g.font
    override fun setFont(font: Font?) { g.font = font }
    override fun getPaint(): Paint = g.paint
    override fun setPaint(paint: Paint?) { g.paint = paint }
    override fun getComposite(): Composite = g.composite
    override fun setComposite(comp: Composite?) { g.composite = comp }
    override fun getStroke(): Stroke = g.stroke
    override fun setStroke(s: Stroke?) { g.stroke = s }
    override fun getBackground(): Color = g.background
    override fun setBackground(color: Color?) { g.background = color }
    override fun setPaintMode() = g.setPaintMode()
    override fun setXORMode(c1: Color?) = g.setXORMode(c1)
    override fun getRenderingHint(hintKey: RenderingHints.Key?): Any? = g.getRenderingHint(hintKey)
    override fun setRenderingHint(hintKey: RenderingHints.Key?, hintValue: Any?) = g.setRenderingHint(hintKey, hintValue)
    override fun getRenderingHints(): RenderingHints = g.renderingHints
    override fun setRenderingHints(hints: MutableMap<*, *>?) = g.setRenderingHints(hints)
    override fun addRenderingHints(hints: MutableMap<*, *>?) = g.addRenderingHints(hints)
    override fun getTransform(): AffineTransform = g.transform
    override fun setTransform(tx: AffineTransform?) { g.transform = tx }
    override fun transform(tx: AffineTransform?) = g.transform(tx)
    override fun translate(x: Int, y: Int) = g.translate(x, y)
    override fun translate(tx: Double, ty: Double) = g.translate(tx, ty)
    override fun rotate(theta: Double) = g.rotate(theta)
    override fun rotate(theta: Double, x: Double, y: Double) = g.rotate(theta, x, y)
    override fun scale(sx: Double, sy: Double) = g.scale(sx, sy)
    override fun shear(shx: Double, shy: Double) = g.shear(shx, shy)
    override fun getClip(): Shape? = g.clip
    override fun setClip(clip: Shape?) { g.clip = clip }
    override fun setClip(x: Int, y: Int, width: Int, height: Int) = g.setClip(x, y, width, height)
    override fun getClipBounds(): Rectangle? = g.clipBounds
    override fun clip(s: Shape?) = g.clip(s)
    override fun clipRect(x: Int, y: Int, width: Int, height: Int) = g.clipRect(x, y, width, height)
  }
}
