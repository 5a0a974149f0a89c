@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.adapter

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.platform.impl.toolkit.IdeGraphicsEnvironment
import com.intellij.platform.impl.toolkit.IdeKeyboardFocusManagerPeer
import com.intellij.platform.impl.toolkit.IdeMouseInfoPeer
import com.intellij.util.ui.ImageUtil
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxLocalComponent
import com.jetbrains.rd.ide.model.LxLocalComponentId
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.platform.codeWithMe.lux.fromLxInt
import com.jetbrains.rd.ui.bindable.views.listControl.utils.pathToRoot
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBindingManager
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.fromModel
import com.jetbrains.rdserver.unattendedHost.UnattendedHostEventHelper
import sun.awt.AWTAccessor
import java.awt.AWTEvent
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.Image
import java.awt.KeyboardFocusManager
import java.awt.Point
import java.awt.Window
import java.awt.event.ComponentEvent
import java.awt.event.FocusEvent
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.awt.image.ColorModel
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.function.Consumer
import javax.swing.RootPaneContainer

/**
 * Subclasses can override runWithKeyEventCatching, receiveSize, sendSizeToClientIfNeeded and
 * adjustWindowSizeIfNeeded; the rest of the behavior is fixed here.
 */
abstract class LuxComponentAdapter protected constructor(
  outerLifetime: Lifetime,
  protected val model: LxPanel,
  val window: Window
) {
  /**
   * Size checks in receiveSize and sendSizeToClientIfNeeded use this pane, not the window, so
   * window decorations do not count toward the compared size.
   */
  protected val contentPane: Container
    get() = (window as? RootPaneContainer)?.contentPane ?: window

  protected val logger: Logger = Logger.getInstance(LuxComponentAdapter::class.java)
  /**
   * When this logger's trace level is on, a Throwable is traced at key calls so the call stack of
   * each binding, resize or visibility change is recorded.
   */
  protected val paranoidLogger: Logger = Logger.getInstance(
    decode(58064010 + 24196, 58064010 + 5495, 26959451650215L.toInt()) + LuxComponentAdapter::class.java.name)

  /**
   * While true, repaint returns at once and runOrQueueAfterLayout queues instead of running;
   * notifyLayoutStarts and notifyLayoutFinish toggle it.
   */
  private var isInLayout = false
  /** Actions queued while a layout is in progress; they run when it finishes. */
  private val afterLayoutActions = ArrayList<() -> Unit>()

  /**
   * Shared flag handed by property reference to notReenter around model-driven and client-bound
   * updates; it is public and exposed as a plain Java field.
   */
  @JvmField
  var reenterLock = false

  /**
   * Nested in outerLifetime, so ending the outer lifetime also ends this one and, through the
   * handler registered in init, calls dispose.
   */
  val lifetime: LifetimeDefinition = outerLifetime.createNested()

  /**
   * Set by bindTo to the intersection of this adapter's lifetime and the connection's lifetime,
   * and reset to null when that binding ends.
   */
  private var bindingLifetime: LifetimeDefinition? = null
  /**
   * Bound state depends only on graphicsAdapter, which the binding lifetime sets on start and
   * clears on termination.
   */
  val isBound: Boolean get() = graphicsAdapter != null
  val session: ClientAppSession? get() = graphicsAdapter?.connection?.session
  val disposable = lifetime.createNestedDisposable()

  /**
   * Registration is scoped to the adapter lifetime; the returned id also appears in toString.
   */
  val luxId = LuxHostService.getInstance().register(lifetime, this)

  private var graphicsAdapter: LuxGraphicsAdapter? = null

  /** Contains real mouse events on pressed mouse button for synthetic drag events */
  private var lastMousePressedEvent: MouseEvent? = null

  /**
   * Every subscription below is scoped to lifetime, so none of them outlive dispose.
   */
  init {
    logger.traceIfEnabled { decode(58064010 + 24194, -58064010 - 1762, 26959451650215L.toInt()) + this }
    if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())

    lifetime.onTermination {
      dispose()
    }

    model.position.advise(lifetime) { position ->
      logger.traceIfEnabled {
        decode(1205450790 + 29500, -1205450790 + -(-19537).toChar().code, 32232524056803L.toInt()) + position +
        decode(1205450790 + 29496, -1205450790 + -(-30811).toChar().code, 32232524056803L.toInt()) + model.location
      }
      // The model position is converted to an AWT Point before it reaches the window.
      receivePosition(position.fromLxInt())
    }

    model.size.advise(lifetime) { size ->
      logger.traceIfEnabled {
        decode(-1690803000 + -(-30346).toChar().code, 1690803000 + (-18757).toChar().code, 130259459012817L.toInt()) + size +
        decode(-1690803000 + -(-30372).toChar().code, 1690803000 + (-27441).toChar().code, 130259459012817L.toInt()) + model.location
      }
      // Width and height are passed separately so the override can reject non-positive values
      // before building anything else.
      receiveSize(size.width, size.height)
    }

    model.events.advise(lifetime) { event ->
      logger.traceIfEnabled {
        decode(-798085230 - -23838, 798085230 - 30960, 80634514059058L.toInt()) + event +
        decode(-798085230 - -23805, 798085230 - 26762, 80634514059058L.toInt()) + model.location
      }
      receiveEvent(event)
    }

    model.visible.advise(lifetime) {
      logger.traceIfEnabled {
        decode(-1471785030 - -(-24042).toChar().code, -1471785030 - -(-30492).toChar().code, 1706573781581L.toInt()) + it +
        decode(-1471785030 - -(-24010).toChar().code, 1471785030 - (-27221).toChar().code, 1706573781581L.toInt()) + model.location
      }
      receiveVisibilityChange(it)
    }

    model.graphicsConfiguration.advise(lifetime) {
      // The converted configuration only takes effect while bound and when it is a
      // LuxGraphicsConfiguration; otherwise setGraphicsConfiguration returns false and nothing
      // changes.
      setGraphicsConfiguration(it.fromModel())
    }

    model.requestRepaint.set {
      logger.traceIfEnabled { decode(-1772721750 - -14431, 1772721750 - 23341, 81580381503893L.toInt()) }
      // The client can trigger a full local repaint, which is still skipped while a layout is
      // running or the adapter is unbound.
      repaint()
    }

    // Focus tracking starts here so it lasts exactly as long as the adapter lifetime.
    trackInputLocation()
  }

  /**
   * The default runs the action and returns false, so receiveEvent fires unprocessedKeyEvents only
   * when an override returns true for a key event.
   */
  protected open fun runWithKeyEventCatching(action: () -> Unit) : Boolean {
    action.invoke()
    return false
  }

  /**
   * The window's visibility is always updated; a repaint follows only when it becomes visible and
   * a graphics adapter exists. The labeled return leaves the whole function, which compiles only
   * because notReenter takes its block inline.
   */
  private fun receiveVisibilityChange(v: Boolean) {
    ::reenterLock.notReenter { _ ->
      window.isVisible = v
      if (v) {
        if (!isBound) {
          return@receiveVisibilityChange
        }
        window.repaint()
      }
    }
  }

  /**
   * Events need a session, which exists only while bound; otherwise the event is logged as an
   * error and dropped. Conversion and dispatch run under the session's client id.
   */
  private fun receiveEvent(event: LxEvent) {
    val session = session ?: return logger.error(
      decode(-1998162150 - -(-14275).toChar().code, -1998162150 - -(-17671).toChar().code, 98837785517298L.toInt()) + event +
      decode(-1998162150 - -(-14276).toChar().code, -1998162150 - -(-9134).toChar().code, 98837785517298L.toInt()) + this)

    val processed = runWithKeyEventCatching {
      // Only Dragged mouse events receive the remembered press event; every other event gets null.
      val dragged = (event as? LxMouseEvent)?.type == LxMouseEventType.Dragged

      val e: AWTEvent? = ClientId.withClientId(session.clientId) {
        UnattendedHostEventHelper.convertAndDispatchLxEvent(
            session = session,
            event = event,
            window = window,
            lastMousePressedEvent = if (dragged) lastMousePressedEvent else null)
      }

      // The converted event is checked, not the incoming one, so a press is remembered only if
      // conversion produced MOUSE_PRESSED. The stored press is never cleared here, so a later drag
      // reuses the most recent press.
      if (e?.id == MouseEvent.MOUSE_PRESSED) {
        lastMousePressedEvent = e as MouseEvent
      }
    }

    if (processed && event is LxKeyEvent) {
      model.unprocessedKeyEvents.fire(event)
    }
  }

  /**
   * The early exit needs both conditions: a hidden window is always moved, even to its current
   * location.
   */
  private fun receivePosition(p: Point) {
    if (window.isShowing && window.location == p) {
      return
    }
    ::reenterLock.notReenter {
      window.location = p

      // A hidden window keeps the new location but gets no move event or repaint.
      if (!window.isShowing) {
        return
      }

      // The move event is dispatched by hand through the IDE queue so that component listeners
      // learn about a move driven by the model.
      IdeEventQueue.getInstance().dispatchEvent(ComponentEvent(window, ComponentEvent.COMPONENT_MOVED))

      window.repaint()
    }
  }

  /**
   * Sizes with a zero or negative side are ignored; for example 0x300 changes nothing, while
   * 800x600 against a 640x480 content pane continues.
   */
  protected open fun receiveSize(width: Int, height: Int) {
    val dimension = Dimension(width, height)
    if (width <= 0 || height <= 0) return
    if (contentPane.size == dimension) return

    ::reenterLock.notReenter {
      // Both preferred sizes are set before revalidate and pack, so pack sizes the window around a
      // content pane of exactly the requested dimension.
      contentPane.preferredSize = dimension
      window.preferredSize = dimension
      contentPane.revalidate()
      window.pack()

      if (window.isVisible) {
        window.repaint()
      }
    }
  }

  /**
   * Nothing is compared with the current model value: whenever the window is showing, its location
   * is written to model.position.
   */
  fun sendPositionToClientIfNeeded() {
    ::reenterLock.notReenter {

      if (!window.isShowing) return

      val lxPoint = window.location.toLx()

      logger.traceIfEnabled {
        decode(-1208858610 - 18906, -1208858610 + -(-25664).toChar().code, 127213845241234L.toInt()) + model.position.valueOrNull +
        decode(-1208858610 - 18907, -1208858610 - 20028, 127213845241234L.toInt()) + lxPoint +
        decode(-1208858610 - 18908, 1208858610 + 30910, 127213845241234L.toInt()) + model.location
      }
      if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())

      model.position.set(lxPoint)
    }
  }

  /**
   * The size to send is initialSize if given, otherwise the content pane size. It is compared with
   * model.size but written to model.preferredSize. For example, model.size 800x600 and content
   * 800x600 returns early; content 1024x600 sets preferredSize to 1024x600. If model.size has no
   * value yet, the size is always sent.
   */
  open fun sendSizeToClientIfNeeded(initialSize: Dimension?) {
    ::reenterLock.notReenter {
      val prevSize = model.size.valueOrNull
      val currSize = initialSize ?: contentPane.size

      val hasSizeChanged = prevSize?.run { !(width == currSize.width && height == currSize.height) } ?: true
      if (!hasSizeChanged) return
      if (window.isShowing) {
        window.revalidate()
      }

      logger.traceIfEnabled {
        decode(-1520018790 - -19924, -1520018790 - -20145, 93279619713997L.toInt()) + model.preferredSize.valueOrNull +
        decode(-1520018790 - -19925, 1520018790 - 13044, 93279619713997L.toInt()) + currSize.toLx() +
        decode(-1520018790 - -19926, 1520018790 - 25163, 93279619713997L.toInt()) + model.location
      }
      if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())

      model.preferredSize.set(currSize.toLx())
    }
  }

  /**
   * Hook for subclasses; the base class never calls it itself.
   */
  open fun adjustWindowSizeIfNeeded() {
    // NOP
  }

  /**
   * A second bindTo while bound only logs a warning. When the window is already showing, its
   * position and size are pushed before the graphics adapter exists.
   */
  fun bindTo(connection: LuxHostConnection) {
    logger.traceIfEnabled {
      decode(-1994098980 - -18758, -1994098980 - -9399, 53031955293085L.toInt()) + this +
      decode(-1994098980 - -18759, 1994098980 - 12778, 53031955293085L.toInt()) + connection
    }
    if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())

    if (isBound) {
      logger.warn(decode(-1994098980 - -18760, -1994098980 - -27255, 53031955293085L.toInt()))
      return
    }

    if (window.isShowing) {
      sendPositionToClientIfNeeded()
      sendSizeToClientIfNeeded(window.size)
    }

    // The intersection ends when either the adapter or the connection lifetime ends, and the
    // second block then disposes and clears the graphics adapter, which makes isBound false again.
    val definition = LifetimeDefinition(lifetime.intersect(connection.lifetime))
    definition.bracketIfAlive(
        {
          graphicsAdapter = connection.bindAdapter(definition, this, model)
          LuxBackendLocalBindingManager.bindLocalComponentsIfNeeded(definition, this)
        },
        {
          graphicsAdapter?.dispose()
          graphicsAdapter = null
          bindingLifetime = null
        })
    bindingLifetime = definition

    // This must follow the binding, because setGraphicsConfiguration returns false while
    // graphicsAdapter is null.
    guessInitialGraphicsConfiguration()
    repaint()
  }

  /**
   * Terminating the binding lifetime runs the cleanup block registered in bindTo; calling unbind
   * while unbound only logs a warning.
   */
  fun unbind() {
    logger.traceIfEnabled { decode(341568420 + 23711, 341568420 + 14110, 13520215469051L.toInt()) + this }
    if (!isBound) {
      logger.warn(decode(341568420 + 23708, 341568420 + 10704, 13520215469051L.toInt()))
      return
    }

    bindingLifetime?.terminate()
  }

  /**
   * While unbound, every read returns a new 1x1 image instead of the back buffer.
   */
  val imageProxy: Image
    get() {
      return graphicsAdapter?.backBuffer ?: createMockBuffer()
    }

  val graphicsConfiguration
    get() = window.graphicsConfiguration

  val colorModel: ColorModel
    get() = window.graphicsConfiguration.colorModel

  /**
   * Each read creates a new Graphics2D, from the adapter when bound or from a throwaway 1x1 image
   * otherwise, so the result is never null.
   */
  val graphics: Graphics2D
    get() = graphicsAdapter?.createGraphics() ?: createMockBuffer().createGraphics()

  /**
   * Returns null while unbound.
   */
  fun getFontMetrics(font: Font): FontMetrics? = graphicsAdapter?.getFontMetrics(font)

  /**
   * This setter and the two below only reach the graphics adapter while bound; calls made while
   * unbound are discarded.
   */
  fun setForeground(c: Color) {
    graphicsAdapter?.color = c
  }

  fun setBackground(c: Color) {
    graphicsAdapter?.setBackground(c)
  }

  fun setFont(f: Font) {
    graphicsAdapter?.font = f
  }

  /**
   * Reached both from direct calls and from the onTermination handler in init. Terminating the
   * lifetime ends the subscriptions and any binding, and focus is then moved away if it was inside
   * this window.
   */
  fun dispose() {
    logger.traceIfEnabled { decode(-69729240 - -26585, 69729240 - 12074, 94863012384694L.toInt()) + this }
    lifetime.terminate()
    restoreFocus()
  }

  /**
   * Focus moves only when the window itself or a component whose path to the root includes the
   * window holds it; otherwise focus elsewhere in the IDE is left alone.
   */
  private fun restoreFocus() {
    val manager = IdeFocusManager.getGlobalInstance()

    if (!window.isFocusOwner) {
      val focusOwner = manager.focusOwner
      if (focusOwner?.pathToRoot()?.any { it == window } != true) return
    }

    manager.requestDefaultFocus(false)
  }

  /**
   * Component.bounds returns a new Rectangle, so changing its location does not move the window.
   * Here locationOnScreen resolves to this adapter's property, which returns window.location.
   */
  private fun guessInitialGraphicsConfiguration() {
    val windowBounds = window.bounds.apply {
      location = locationOnScreen
    }
    val environment = IdeGraphicsEnvironment.instance
    setGraphicsConfiguration(environment.findGraphicsConfigurationFor(windowBounds))
  }

  /**
   * Returns true only when bound, gc is a non-null LuxGraphicsConfiguration and it differs from
   * the window's current one. The window's configuration is set through AWTAccessor because AWT
   * offers no public setter, and the graphics adapter gets the same configuration before
   * repainting.
   */
  fun setGraphicsConfiguration(gc: GraphicsConfiguration?): Boolean {
    val adapter = graphicsAdapter ?: return false
    gc ?: return false
    if (gc !is LuxGraphicsConfiguration) return false
    if (gc == window.graphicsConfiguration) return false

    logger.traceIfEnabled {
      decode(-1914932700 - 6212, -1914932700 - 3116, 73368546310737L.toInt()) + this +
      decode(-1914932700 - 6211, -1914932700 - 17606, 73368546310737L.toInt()) + gc
    }
    if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())

    val accessor = AWTAccessor.getComponentAccessor()
    accessor.setGraphicsConfiguration(window, gc)

    adapter.setGraphicsConfiguration(gc)
    if (window.isVisible) {
      window.repaint()
    }
    repaint()
    return true
  }

  /**
   * Binding is attempted before the window is shown, so the later repaint can reach a graphics
   * adapter.
   */
  fun setVisible(v: Boolean) {
    if (v) {
      if (!isBound) {
        LuxHostService.getInstance().bindIfPossible(this)
      }
    }

    // A missing model value counts as false; for example, hiding a hidden window whose model
    // visibility was never set returns here without touching the model.
    if (v == window.isVisible && v == model.visible.valueOrDefault(false)) {
      return
    }

    logger.traceIfEnabled {
      decode(-1026278100 - 20067, 1026278100 + (-17775).toChar().code, 64786313006458L.toInt()) + model.visible.valueOrNull +
      decode(-1026278100 - 20052, 1026278100 + 29169, 64786313006458L.toInt()) + v +
      decode(-1026278100 - 20069, 1026278100 + 17112, 64786313006458L.toInt()) + model.location
    }
    if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())

    window.isVisible = v

    ::reenterLock.notReenter {
      // The model write sits inside notReenter, but the window change above it does not.
      model.visible.set(v)
    }
    if (v) {
      repaint()
    }
  }

  /**
   * Returns true at once when the child already owns focus; otherwise delivery is handed to the
   * IDE focus peer, with the current owner as the opposite component.
   */
  fun requestFocus(lightweightChild: Component,
                   temporary: Boolean,
                   focusedWindowChangeAllowed: Boolean,
                   time: Long,
                   cause: FocusEvent.Cause): Boolean {
    val focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
    if (focusOwner == lightweightChild) {
      return true
    }

    return IdeKeyboardFocusManagerPeer.deliverFocus(focusOwner,
                                                    lightweightChild,
                                                    window,
                                                    temporary,
                                                    focusedWindowChangeAllowed,
                                                    time,
                                                    cause)
  }

  fun flush() {
    graphicsAdapter?.flush()
  }

  /**
   * Paints the window into a new graphics object from the adapter, then flushes so the collected
   * drawing is sent.
   */
  fun repaint() {
    if (isInLayout) return
    if (!isBound) return
    paint(graphicsAdapter?.createGraphics())
    graphicsAdapter?.flush()
  }

  /**
   * Falls back to the default cursor when nothing is under the mouse or the component has no
   * cursor.
   */
  fun updateCursor() {
    val componentUnderCursor = IdeMouseInfoPeer.getComponentUnderCursor()
    val cursor: Cursor = componentUnderCursor?.cursor ?: Cursor.getDefaultCursor()
    model.cursor.set(cursor.toLx())
  }

  fun paint(g: Graphics?) {
    window.paint(g)
  }

  fun print(g: Graphics?) {
    window.print(g)
  }

  /**
   * This is the window's location, not a screen position computed by AWT.
   */
  val locationOnScreen: Point
    get() = window.location

  /**
   * Reports the current window size as the minimum.
   */
  val minimumSize: Dimension
    get() = window.size

  fun notifyLayoutStarts() {
    isInLayout = true
  }

  /**
   * The flag is cleared before the queued actions run, so an action that calls
   * runOrQueueAfterLayout runs at once instead of adding to the list being iterated. Afterward the
   * window's own repaint is used, not the adapter's repaint.
   */
  fun notifyLayoutFinish() {
    isInLayout = false
    afterLayoutActions.forEach { it.invoke() }
    afterLayoutActions.clear()
    if (!window.isVisible) return
    window.repaint()
  }

  /**
   * Outside a layout, the action runs synchronously on the calling thread.
   */
  fun runOrQueueAfterLayout(runnable: () -> Unit) {
    when {
      !isInLayout -> runnable.invoke()
      else -> afterLayoutActions.add(runnable)
    }
  }

  /**
   * The listener does nothing, so the only effect is a property listener on the focus manager for
   * the adapter lifetime.
   */
  private fun trackInputLocation() {
    trackFocusedComponentInWindow(window, lifetime) { _ -> }
  }

  // Reports the focus owner while it lies inside the window; reports null once tracking stops.
  private fun trackFocusedComponentInWindow(window: Window, lifetime: Lifetime, listener: Consumer<Component?>) {
    val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
    val kfmListener = object : PropertyChangeListener {
      override fun propertyChange(evt: PropertyChangeEvent) {
        val focusOwner = focusManager.focusOwner
        // The listener is registered without a property name, so any focus-manager property change
        // triggers this check, and the same owner can be reported many times.
        if (focusOwner != null && window.isAncestorOf(focusOwner)) {
          listener.accept(focusOwner)
        }
      }
    }
    // The listener is added only if the lifetime is still alive; on termination it is removed and
    // the consumer receives null.
    lifetime.bracketIfAlive(
        {
          focusManager.addPropertyChangeListener(kfmListener)
        },
        {
          focusManager.removePropertyChangeListener(kfmListener)
          listener.accept(null)
        })
  }

  /**
   * Ids come from a counter in the companion object that all adapters share, so ids from different
   * adapters do not collide. The model entry is removed when the given lifetime ends.
   */
  fun addLocalComponent(lifetime: Lifetime, localComponentModel: LxLocalComponent): LxLocalComponentId {
    val id = LxLocalComponentId(localComponentCounter++)
    model.localComponents.addUnique(lifetime, id, localComponentModel)
    logger.traceIfEnabled {
      decode(-369355260 - -16829, 369355260 - 5198, 107194163131464L.toInt()) + localComponentModel.javaClass.name +
      decode(-369355260 - -16828, 369355260 - 23650, 107194163131464L.toInt()) + id +
      decode(-369355260 - -16884, -369355260 - -3395, 107194163131464L.toInt()) + this
    }
    return id
  }

  /**
   * Returns 0 while unbound.
   */
  fun drawOperationsCollected(): Int = graphicsAdapter?.drawOperationsCollected() ?: 0

  /**
   * Returns null while unbound and Unit otherwise.
   */
  fun clearDrawOperations(): Unit? = graphicsAdapter?.clear()

  /**
   * Creates a 1x1 RGB image compatible with the window's graphics configuration; it exists only so
   * callers always get a drawable target.
   */
  private fun createMockBuffer(): BufferedImage {
    return ImageUtil.createImage(graphicsConfiguration, 1, 1, BufferedImage.TYPE_INT_RGB)
  }

  /**
   * Built from the class name, the bound state, luxId and the window's class name.
   */
  override fun toString(): String {
    val isBoundStr = if (isBound) decode(-1840222800 - -8326, 1840222800 - 19824, 51730426310076L.toInt())
                     else decode(-1840222800 - -8329, 1840222800 - 24026, 51730426310076L.toInt())
    return javaClass.simpleName + "" + isBoundStr +
           decode(-1840222800 - -8328, -1840222800 - -(-30294).toChar().code, 51730426310076L.toInt()) + luxId +
           decode(-1840222800 - -8331, -1840222800 - -22257, 51730426310076L.toInt()) + window.javaClass.simpleName + ""
  }

  companion object {
    private var localComponentCounter = 0

    /**
     * Seven values cycled by character position within each chunk; the position restarts at zero
     * for every chunk.
     */
    private val CHUNK_KEYS = intArrayOf(123, 64, 91, 64, 20, 102, 127)

    /**
     * 256 entries, looked up by the low byte of an entry's first stored character.
     */
    private val DECODE_SHIFTS = intArrayOf(
      42, 96, 232, 63, 10, 178, 194, 87, 230, 22, 208, 201, 128, 236, 247, 47,
      168, 105, 200, 145, 141, 5, 241, 37, 158, 78, 59, 224, 149, 223, 106, 125,
      196, 121, 86, 165, 31, 115, 103, 2, 25, 135, 98, 107, 62, 8, 119, 4,
      57, 234, 131, 28, 127, 109, 205, 80, 51, 24, 52, 36, 55, 238, 153, 206,
      39, 156, 133, 58, 193, 129, 189, 71, 91, 50, 46, 72, 217, 176, 16, 173,
      164, 89, 110, 7, 69, 171, 100, 18, 44, 117, 134, 75, 95, 54, 34, 123,
      137, 14, 242, 248, 56, 124, 243, 155, 185, 187, 120, 166, 147, 152, 66, 97,
      84, 108, 19, 237, 167, 249, 136, 88, 92, 182, 199, 160, 250, 148, 60, 116,
      40, 144, 209, 192, 32, 157, 122, 253, 245, 186, 70, 64, 29, 76, 240, 13,
      38, 154, 140, 85, 159, 191, 211, 202, 114, 255, 146, 184, 9, 53, 251, 221,
      220, 213, 1, 23, 170, 222, 195, 183, 151, 11, 27, 17, 177, 61, 132, 203,
      233, 254, 180, 67, 216, 83, 94, 48, 20, 111, 225, 207, 143, 198, 163, 45,
      246, 219, 188, 65, 6, 174, 161, 118, 169, 214, 113, 12, 0, 181, 33, 74,
      150, 41, 142, 190, 3, 68, 218, 227, 215, 30, 15, 172, 162, 179, 99, 43,
      26, 35, 139, 81, 239, 112, 210, 77, 231, 235, 229, 204, 102, 197, 130, 212,
      104, 252, 228, 226, 101, 49, 93, 73, 90, 175, 21, 138, 244, 126, 82, 79)

    /**
     * Filled when the class loads; decodedStrings caches the decoded form of each of the 51 slots.
     */
    private val packedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(51)

    // The string table is stored as length-prefixed chunks, each masked with its block seed.
    private fun unpackStrings(): Array<String?> {
      // The second call starts at the count returned by the first, so the two packed strings fill
      // consecutive slots.
      val table = arrayOfNulls<String>(51)
      val count = unpackChunks("*\u0011\u000a\u0011E7.*\u0011\u000a\u0011E7\u0001*\u0001*\u0001*\u0009\u008be2\u00b3\u0010AN\u0002w\u0001*\u0008\u0099\u00a22:\u00ffz\u00e7j\u0001*\u0016^y#\u00ed!\u00c6\u0018`\u00a5i%\u00fe\u00fa\u0083a\u00f2r2\u00ad/\u0089\u0014\u0004\u00a4\u00a7\u0091\u00a3\u0001*\u0017\u000c\u00fe\u0099A\u00fd\u00bb\u001a8l\u0003\u00b3\u008f\u000aZ\u0018\u00b5\u00e2\u0006\u009e\u009d\u00b3\u00a4j\u0007H\u0083\u0081\u0002\u00e0\u00a6#\u0009\u00d5/,\u0093\u0091O{\u00d6z\u001d\u0007\u00ee\u00f8C\u00d1\u00fb\u009f0\u00dc\u001f\u00b3\u00bd\u00cf\u00e9\u008e\u00b0\u00c6\u00ccG\u00c1\u0009\u00d5\u00ec\u001ch\u00cf\u00fe\u00a4\u00db\u0007b/\u00c4\u0097H\u00146\u0009{\u00de\u00f9\u00ad+\u0088,.\u0090\u0001*\u0008\u00a0\u00ca?J)\u00da\u0080\u0014\u0004\u00f1\u00ed:T\u0018\u000cn\u00c6f\u00e5\u00c2\u00b2}\u00d7\u00b7\u00ad\u008e\u00e8hU\u0084H\u0097\u00c5\u00d3u\u00ed\u0096M\u000a\u000az\u0093\u00b66\u00e3\u008a6\u00a6\u000a\u0014E\u00e8\u00ef\u00b6\u00c0\u00d8\u0016>C\u00df?\u008c\u00b9\u00c0YT/\u00e2\u000d\u00f6\u0001*\u0001*\u0001*\u000a!B\u00d4O\u00ec\u00f1\u00f0\u0081\u00e9\u00fc\u0001*\u0022\u00b5\u00b6\u00b4X\u0001\u008a\u0085\u001e\u0088\u00da\u00c8\u0013)\u00f3\u00ef\u009d\u009d\u00fe\u00fc\u00ab\u00fds\u00a6\u0010\u001e\u00bc\u009e5\u008aX\u00bc\u00f4\u00d1)\u0004SDna\u0019_C\u00f3\u00f6\u00b0M\u00b3\u00e6_\u00de\u0013\u00f2\u0008\u00f5\u008fG+\u00e6\u00b7\u00bf\u00b6s\u00e4\u00fag\u0001*\u0001*\u0001*\u0001*\u0001*\u0016\u0004\u00df\u00c2E\u00d0T\u0018\u000dU\u000d\u00fa\u00c8\u00c8\u00d4\u00b7\u00bc\u0016\u00b4!N\u001f\u0086\u00052\u00ea\u00c9.Y\u0001*\u0006=7\u00a3\u008e\u009c{\u0008{\u00a4j\u001e\u0085\u008d\u00da\u00c2\u0005M\u000e&\u00b2\u00b9\u0009\u0002\u00e1\u00d1B\u00c9}s\u00fc\u0005\u0001*\u0013\u008b3E\u00f9\u00ca\u0095\u00fe\u00a2\u00e2\u0083\u0024yz\u00c0\u00aeY\u00b0\u00a0\u0091\u0001*\u000f!\u0014\u0010\u001d`\u0009\u00ab1H\u00f2w=\u00da.~\u0010?\u0007\u00d3\u007f\u0018E\u00a4\u00b8\u00a9\u00d5T\u0012Iy|!\u0015>Y\u00f3\u00b4\u001c<\u0024\u0097\u00b9#I\u00ab\u0011\u008c\u00c3\u0007\u001aFz\u001d\u00bf\u001f\u0006\u0088\u00e7\u008a\u00efgK\u00a35z\u00d8\u00f74\u00d0\u00f7\u00b6/\u000ck\u00c9\u00e5\u00d7\u0024*\u00f2\u00eb\u0003\u009d(M\u00f7", 13, 81, table, 0)
      unpackChunks("\u0014/4/{\u0009\u0010\u0014/4/{\u0009\u0010\u0014", 15, 111, table, count)
      return table
    }

    /**
     * The caller supplies the length of the first chunk; after each chunk, one character holds the
     * next chunk's length. For example, with firstLength 3 on a 7-character string, characters 0–2
     * form one entry, character 3 holds 3, characters 4–6 form a second entry, and offset 7 ends
     * the loop, returning start + 2. A length that runs past the end makes substring throw.
     */
    private fun unpackChunks(packed: String, firstLength: Int, seed: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (seed xor CHUNK_KEYS[i % 7])).toChar()
        }
        table[count++] = String(chars).intern()
        offset += length
        if (offset >= packed.length) return count
        length = packed[offset].code
        offset++
      }
    }

    // Decodes a table entry on first use and caches the result.
    private fun decode(selector: Int, seed: Int, key: Int): String {
      val index = (selector xor key xor 0xffffa3ad.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = packedStrings[index]!!.toCharArray()
      // The shift comes from the stored, not yet decoded, first character.
      val shift = DECODE_SHIFTS[chars[0].code and 0xff]
      val mixed = seed xor key
      var evenMask = (mixed and 0xff) - shift
      if (evenMask < 0) evenMask += 256
      var oddMask = ((mixed and 0xffff) ushr 8) - shift
      if (oddMask < 0) oddMask += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenMask).toChar()
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Once cached, later calls with the same slot return this string whatever seed they pass.
      decodedStrings[index] = decoded
      return decoded
    }
  }
}

/**
 * Because the function is inline, no lambda object is created, and the message is built only when
 * trace logging is on.
 */
private inline fun Logger.traceIfEnabled(body: () -> String) {
  if (this.isTraceEnabled) {
    this.trace(body.invoke())
  }
}
