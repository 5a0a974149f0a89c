// Stand-in for the IDE's Logger: writes to stderr; debug and trace are off unless turned on.
package com.intellij.openapi.diagnostic

open class Logger(val category: String) {
  var debugEnabled = false
  var traceEnabled = false

  open val isDebugEnabled: Boolean get() = debugEnabled
  open val isTraceEnabled: Boolean get() = traceEnabled

  open fun trace(message: String) { if (traceEnabled) write("TRACE", message, null) }
  open fun trace(t: Throwable) { if (traceEnabled) write("TRACE", t.toString(), t) }
  open fun debug(message: String) { if (debugEnabled) write("DEBUG", message, null) }
  open fun debug(message: String, t: Throwable?) { if (debugEnabled) write("DEBUG", message, t) }
  open fun debug(t: Throwable) { if (debugEnabled) write("DEBUG", t.toString(), t) }
  open fun info(message: String) = write("INFO", message, null)
  open fun info(message: String, t: Throwable?) = write("INFO", message, t)
  open fun warn(message: String) = write("WARN", message, null)
  open fun warn(message: String, t: Throwable?) = write("WARN", message, t)
  open fun warn(t: Throwable) = write("WARN", t.toString(), t)
  open fun error(message: String) = write("ERROR", message, null)
  open fun error(message: String, t: Throwable?) = write("ERROR", message, t)
  open fun error(t: Throwable) = write("ERROR", t.toString(), t)
  open fun error(message: String, vararg details: String) = write("ERROR", (listOf(message) + details).joinToString("\n"), null)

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

fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()

fun <T> Result<T>.getOrLogException(log: (Throwable) -> Unit): T? = onFailure(log).getOrNull()
