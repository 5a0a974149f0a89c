package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionPointContext
import com.jetbrains.rd.ide.model.BePosition
import com.jetbrains.rdserver.editors.BackendEditorHost
import javax.swing.SwingUtilities

object BeBackendContextProvider {
  /**
   * Where [point] is for the session's client: a position in the text of an editor shown to it, else a point in the
   * window; null for a point in an editor that the client is not shown or beyond the editor's text.
   */
  fun getPointContext(session: ClientAppSession, point: RelativePoint, position: BePosition?): BePopupPositionContext? {
    val component = point.originalComponent
    if (component is EditorComponentImpl) {
      val synchronizer = BackendEditorHost.getSynchronizer(component.editor) ?: return null
      if (BackendEditorHost.getInstance(session).tryGetSynchronizer(synchronizer.textControlId) !== synchronizer) return null
      val logical = component.editor.xyToLogicalPosition(point.originalPoint)
      if (logical.line >= component.editor.document.text.lines().size) return null
      return BePopupPositionEditorContext(synchronizer.textControlId, position, BeEditorAnchor(logical.line, logical.column, logical.leansForward))
    }
    val inWindow = SwingUtilities.convertPoint(component, point.originalPoint, SwingUtilities.getRoot(component))
    return BePopupPositionPointContext(inWindow.x, inWindow.y, position)
  }
}
