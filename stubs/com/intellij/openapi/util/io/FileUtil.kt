// Stand-in for the IDE's file utilities: temporary files and file-name sanitizing.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  @JvmStatic fun createTempFile(prefix: String, suffix: String?, deleteOnExit: Boolean): File =
    File.createTempFile(prefix.padEnd(3, '_'), suffix).also { if (deleteOnExit) it.deleteOnExit() }

  /** Replaces each character that is not safe in a file name with '_'. */
  @JvmStatic fun sanitizeFileName(name: String): String = name.replace(Regex("[^\\w.\\- ]"), "_")
}
