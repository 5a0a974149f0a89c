// Stand-in for the IDE's editor gutter: the component beside an editor's text.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import javax.swing.JComponent

open class EditorGutterComponentEx(val editor: Editor) : JComponent()
