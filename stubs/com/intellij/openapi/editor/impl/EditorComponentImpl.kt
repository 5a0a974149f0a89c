// Stand-in for the IDE's editor component: paints its editor's text, unless the editor's painting is suppressed, and gives the editor's project as data.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataProvider
import java.awt.Graphics
import javax.swing.JComponent

class EditorComponentImpl(val editor: EditorImpl) : JComponent(), DataProvider {
  override fun getData(dataId: String): Any? = if (dataId == CommonDataKeys.PROJECT.name) editor.project else null

  override fun paintComponent(g: Graphics) {
    if (editor.isPaintingSuppressed) return
    editor.document.text.lines().forEachIndexed { i, line -> g.drawString(line, 0, (i + 1) * g.fontMetrics.height) }
  }
}
