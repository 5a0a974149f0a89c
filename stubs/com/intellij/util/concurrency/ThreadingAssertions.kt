// Stand-in for the IDE's threading assertions: fails when called off the UI thread.
package com.intellij.util.concurrency

import com.intellij.openapi.application.ApplicationManager

object ThreadingAssertions {
  @JvmStatic fun assertEventDispatchThread() = ApplicationManager.getApplication().assertIsDispatchThread()
}
