// Stand-in for the protocol's Lux models: a mirrored window (panel) as the client sees it, its input events and local components.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

data class LxPoint(val x: Int, val y: Int)
data class LxSize(val width: Int, val height: Int)
data class LxCursor(val type: Int)
data class LxRectangle(val x: Int, val y: Int, val width: Int, val height: Int)
data class LxGraphicsConfiguration(val bounds: LxRectangle, val scale: Double)

/** A frame of the window's painting, ARGB pixels row by row. */
class LxFrame(val width: Int, val height: Int, val pixels: IntArray)

sealed class LxEvent

enum class LxMouseEventType { Pressed, Released, Clicked, Moved, Dragged }

/** [modifiers] are AWT's extended modifiers; x and y are relative to the panel. */
data class LxMouseEvent(val type: LxMouseEventType, val x: Int, val y: Int, val button: Int = 0, val modifiers: Int = 0,
                        val clickCount: Int = 0) : LxEvent()

enum class LxKeyEventType { Pressed, Released, Typed }

data class LxKeyEvent(val type: LxKeyEventType, val keyCode: Int, val keyChar: Char, val modifiers: Int = 0) : LxEvent()

data class LxLocalComponentId(val id: Int)

/** A part of a panel that the client shows with a control of its own, over [bounds] (panel coordinates). */
abstract class LxLocalComponent {
  val bounds = OptProperty<LxRectangle>()
}

class LxLocalBeControl(val control: BeControl) : LxLocalComponent()

class LxPanel {
  val location: String = "LxPanel@" + Integer.toHexString(System.identityHashCode(this))
  val position = OptProperty<LxPoint>()
  val size = OptProperty<LxSize>()
  val preferredSize = OptProperty<LxSize>()
  val visible = OptProperty<Boolean>()
  val cursor = OptProperty<LxCursor>()
  val graphicsConfiguration = OptProperty<LxGraphicsConfiguration>()
  val events = Signal<LxEvent>()
  val unprocessedKeyEvents = Signal<LxKeyEvent>()
  val frames = Signal<LxFrame>()
  val requestRepaint = RdCall<Unit, Unit>()
  val localComponents = ViewableMap<LxLocalComponentId, LxLocalComponent>()
}

/** The panels mirrored to one client, by their Lux id. */
class LxHostModel {
  val panels = ViewableMap<Int, LxPanel>()
}

val IProtocol.lxHostModel: LxHostModel get() = getOrCreateExtension(LxHostModel::class) { LxHostModel() }
