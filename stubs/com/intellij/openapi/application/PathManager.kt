// Stand-in for the IDE's paths: its system and log folders are settings (the system properties idea.system.path and idea.log.path).
package com.intellij.openapi.application

object PathManager {
  @JvmStatic fun getSystemPath(): String = System.getProperty("idea.system.path") ?: System.getProperty("java.io.tmpdir") + "/idea-system"

  @JvmStatic fun getLogPath(): String = System.getProperty("idea.log.path") ?: getSystemPath() + "/log"
}
