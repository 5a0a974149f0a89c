// Stand-in for the IDE's command processor: runs an action as one command, which undo takes as a whole.
package com.intellij.openapi.command

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class CommandProcessor {
  @Volatile var currentCommand: Runnable? = null
    private set

  fun executeCommand(project: Project?, command: Runnable, name: String?, groupId: Any?) {
    val outer = currentCommand
    currentCommand = command
    try {
      command.run()
    }
    finally {
      currentCommand = outer
    }
  }

  companion object {
    @JvmStatic fun getInstance(): CommandProcessor = service()
  }
}
