// Stand-in for the IDE's command processor: runs an action as one command, which undo takes as a whole.
package com.intellij.openapi.command

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class CommandProcessor {
  fun executeCommand(project: Project?, command: Runnable, name: String?, groupId: Any?) = command.run()

  companion object {
    @JvmStatic fun getInstance(): CommandProcessor = service()
  }
}
