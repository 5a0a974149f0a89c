// Stand-in for the IDE's action callback: the result of a step that may finish later; DONE has finished.
package com.intellij.openapi.util

class ActionCallback(@Volatile var isDone: Boolean = false) {
  companion object {
    @JvmField val DONE = ActionCallback(true)
  }
}
