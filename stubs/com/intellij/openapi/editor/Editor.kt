// Stand-in for the IDE's text editor: a document shown in a Swing component, with a caret and a markup model of its own.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.util.UserDataHolderBase
import javax.swing.JComponent
import javax.swing.JTextArea

open class Editor(val document: Document) : UserDataHolderBase() {
  open val contentComponent: JComponent by lazy { JTextArea(document.text) }
  val caretModel: CaretModel = CaretModel()
  val markupModel: MarkupModel = MarkupModel()
  var isDisposed: Boolean = false
}

class CaretModel {
  var offset: Int = 0
}
