// Stand-in for the IDE's console view: a panel around its editor.
package com.intellij.execution.impl

import com.intellij.openapi.editor.Editor
import javax.swing.JPanel

open class ConsoleViewImpl(val editor: Editor) : JPanel()
