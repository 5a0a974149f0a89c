// Stand-in for the IDE's SystemInfoRt: tells the operating system from the JVM's os.name.
package com.intellij.openapi.util

object SystemInfoRt {
  private val osName = System.getProperty("os.name").lowercase()
  @JvmField val isWindows = osName.startsWith("windows")
  @JvmField val isUnix = !isWindows
}
