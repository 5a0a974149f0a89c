// Stand-in for the IDE's text editor: a document shown in a Swing component, with a caret and a markup model of its own, and fixed font metrics.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.Point
import javax.swing.JComponent
import javax.swing.JTextArea

open class Editor(val document: Document) : UserDataHolderBase() {
  open val contentComponent: JComponent by lazy { JTextArea(document.text) }
  val caretModel: CaretModel = CaretModel()
  val markupModel: MarkupModel = MarkupModel()
  var isDisposed: Boolean = false

  /** Without folding or soft wraps, visual and logical positions are the same. */
  fun visualToLogicalPosition(position: VisualPosition): LogicalPosition =
    LogicalPosition(position.line, position.column, position.leansRight)

  fun xyToLogicalPosition(point: Point): LogicalPosition = LogicalPosition(point.y / LINE_HEIGHT, point.x / CHAR_WIDTH)

  companion object {
    /** The stand-in's fixed font metrics, in pixels. */
    const val LINE_HEIGHT = 16
    const val CHAR_WIDTH = 8
  }
}

data class LogicalPosition(val line: Int, val column: Int, val leansForward: Boolean = false)

data class VisualPosition(val line: Int, val column: Int, val leansRight: Boolean = false)

class CaretModel {
  var offset: Int = 0
}
