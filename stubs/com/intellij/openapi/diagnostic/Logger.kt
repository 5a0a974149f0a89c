// Stand-in for the IDE's Logger: writes to stderr; debug and trace are off unless turned on.
package com.intellij.openapi.diagnostic

class Logger(val category: String) {
  var isDebugEnabled = false
  var isTraceEnabled = false

  fun trace(message: String) { if (isTraceEnabled) write("TRACE", message, null) }
  fun trace(t: Throwable) { if (isTraceEnabled) write("TRACE", t.toString(), t) }
  fun debug(message: String) { if (isDebugEnabled) write("DEBUG", message, null) }
  fun debug(message: String, t: Throwable?) { if (isDebugEnabled) write("DEBUG", message, t) }
  fun debug(t: Throwable) { if (isDebugEnabled) write("DEBUG", t.toString(), t) }
  fun info(message: String) = write("INFO", message, null)
  fun info(message: String, t: Throwable?) = write("INFO", message, t)
  fun warn(message: String) = write("WARN", message, null)
  fun warn(message: String, t: Throwable?) = write("WARN", message, t)
  fun warn(t: Throwable) = write("WARN", t.toString(), t)
  fun error(message: String) = write("ERROR", message, null)
  fun error(message: String, t: Throwable?) = write("ERROR", message, t)
  fun error(t: Throwable) = write("ERROR", t.toString(), t)
  fun error(message: String, vararg details: String) = write("ERROR", (listOf(message) + details).joinToString("\n"), null)

  private fun write(level: String, message: String, t: Throwable?) = writer(this, level, message, t)

  companion object {
    private val loggers = java.util.concurrent.ConcurrentHashMap<String, Logger>()
    /** Where every logger writes; a test may put its own in place to see what is written. */
    @JvmStatic var writer: (Logger, String, String, Throwable?) -> Unit = { logger, level, message, t ->
      System.err.println("$level [${logger.category}] $message")
      t?.printStackTrace()
    }

    @JvmStatic fun getInstance(category: String): Logger = loggers.getOrPut(category) { Logger(category) }
    @JvmStatic fun getInstance(cl: Class<*>): Logger = getInstance("#" + cl.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}

inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}

/**
 * A cancellation exception is logged as an error and swallowed here like any other failure, where
 * the IDE's version rethrows ProcessCanceledException and CancellationException.
 */
fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()

fun <T> Result<T>.getOrLogException(log: (Throwable) -> Unit): T? = onFailure(log).getOrNull()
