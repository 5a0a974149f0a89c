// Stand-in for the IDE's application: a component manager whose UI thread is Swing's event dispatch thread.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.awt.EventQueue
import kotlin.coroutines.CoroutineContext

class Application : ComponentManager() {
  val isDispatchThread: Boolean get() = EventQueue.isDispatchThread()

  /**
   * Posts straight to the Swing queue with no modality state, while the platform's invokeLater
   * waits for a suitable modality.
   */
  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) runnable.run() else EventQueue.invokeAndWait(runnable)
  }

  fun assertIsDispatchThread() = check(isDispatchThread) { "Access is allowed from the event dispatch thread only" }
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic fun getApplication(): Application = application
}

private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext) = !EventQueue.isDispatchThread()
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
  override fun toString() = "EDT"
}

/** The UI thread's dispatcher. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher
