// Stand-in for the IDE's text editor component: a document shown in a Swing component.
package com.intellij.openapi.editor

import com.intellij.openapi.util.UserDataHolderBase
import javax.swing.JComponent
import javax.swing.JTextArea

open class Editor(val document: Document) : UserDataHolderBase() {
  open val contentComponent: JComponent by lazy { JTextArea(document.text) }
}
