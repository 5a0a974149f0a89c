// Stand-in for the IDE's showing container: holds a project's components that are shown on a client, not in a window of the host.
package com.intellij.ide.ui

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import javax.swing.JPanel

class ShowingContainer : JPanel() {
  companion object {
    @JvmStatic fun getInstance(project: Project?): ShowingContainer = project?.service() ?: service()
  }
}
