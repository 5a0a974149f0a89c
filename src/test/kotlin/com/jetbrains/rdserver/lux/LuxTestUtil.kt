package com.jetbrains.rdserver.lux

import javax.swing.SwingUtilities

/** Runs [action] on the UI thread, where the protocol delivers the client's changes, and waits for it. */
internal fun <T> edt(action: () -> T): T {
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(action) }
  return result!!.getOrThrow()
}
