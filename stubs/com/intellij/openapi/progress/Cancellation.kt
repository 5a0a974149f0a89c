// Stand-in for the IDE's cancellation sections: the stand-in cancels nothing, so a section just opens and closes.
package com.intellij.openapi.progress

object Cancellation {
  @JvmStatic fun withNonCancelableSection(): AutoCloseable = AutoCloseable {}
}
