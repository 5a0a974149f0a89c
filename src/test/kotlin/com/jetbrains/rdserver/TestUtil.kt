package com.jetbrains.rdserver

import com.intellij.openapi.diagnostic.Logger
import javax.swing.SwingUtilities

/** Runs [action] on the UI thread, where the protocol delivers the client's changes, and waits for it. */
internal fun <T> edt(action: () -> T): T {
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(action) }
  return result!!.getOrThrow()
}

/** Waits up to five seconds for [condition]. */
internal fun waitFor(condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 5000
  while (!condition()) {
    check(System.currentTimeMillis() < deadline) { "Timed out" }
    Thread.sleep(10)
  }
}

/** Runs [action] with the list of errors that the loggers of [category] write meanwhile. */
internal fun <T> withLoggedErrors(category: Class<*>, action: (errors: List<String>) -> T): T {
  val errors = ArrayList<String>()
  val writer = Logger.writer
  Logger.writer = { logger, level, message, t -> if (level == "ERROR" && logger.category == "#" + category.name) errors.add(message) else writer(logger, level, message, t) }
  try {
    return action(errors)
  }
  finally {
    Logger.writer = writer
  }
}
