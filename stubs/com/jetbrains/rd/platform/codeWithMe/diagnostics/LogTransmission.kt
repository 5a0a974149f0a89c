// Stand-in for the platform's log transmission helpers: the error of a client that gives no logs, and removal of temporary files.
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import java.nio.file.Path

class LogTransmissionException(message: String) : Exception(message)

/** Deletes this temporary file or folder with all it holds. */
fun Path.deleteTempDirectory() {
  toFile().deleteRecursively()
}
