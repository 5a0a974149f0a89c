// Stand-in for the protocol's balloon models: a balloon's control, settings and position context, and the session's map of shown balloons.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

enum class BePosition { Above, Below, Left, Right }

data class BeEditorAnchor(val line: Int, val column: Int, val leansForward: Boolean)

abstract class BePopupPositionContext

/** In an editor; at [point] if given, else where its caret is. */
data class BePopupPositionEditorContext(val textControlId: TextControlId, val position: BePosition?, val point: BeEditorAnchor? = null) :
  BePopupPositionContext()

data class BePopupPositionEditorAnchorContext(val anchor: BeEditorAnchor, val textControlId: TextControlId, val position: BePosition?) :
  BePopupPositionContext()

data class BePopupPositionEditorGutterContext(val line: Int, val textControlId: TextControlId, val position: BePosition?) :
  BePopupPositionContext()

/** A point in the coordinates of the window that the client mirrors. */
data class BePopupPositionPointContext(val x: Int, val y: Int, val position: BePosition?) : BePopupPositionContext()

data class BeBalloonSettings(val title: String?)

class BeBalloon(val content: BeControl, val settings: BeBalloonSettings) {
  val context = OptProperty<BePopupPositionContext>()
  /** The client hides the balloon, with OK or not. */
  val hideWithResult = Signal<Boolean>()
  val updateLayout = Signal<Unit>()
}

/** The popups a session's client shows. */
class BeUiPopupModel {
  val beBalloons = ViewableMap<Int, BeBalloon>()
}

val IProtocol.beUiPopupModel: BeUiPopupModel get() = getOrCreateExtension(BeUiPopupModel::class) { BeUiPopupModel() }
