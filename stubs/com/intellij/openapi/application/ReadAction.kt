// Stand-in for the IDE's read actions: the stand-in model has no write lock, so the action just runs.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project

suspend fun <T> readAction(action: () -> T): T = action()

/** What a read action waits for; the stand-in model is always in that state. */
class ReadConstraint private constructor(val description: String) {
  companion object {
    @JvmStatic fun withDocumentsCommitted(project: Project): ReadConstraint = ReadConstraint("documents of $project committed")
  }
}

suspend fun <T> constrainedReadAction(vararg constraints: ReadConstraint, action: () -> T): T = action()
