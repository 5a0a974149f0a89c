// Stand-in for the IDE's product check: the product is named by the setting idea.platform.prefix.
package com.intellij.util

object PlatformUtils {
  private fun isPrefix(prefix: String) = System.getProperty("idea.platform.prefix") == prefix

  @JvmStatic fun isCLion(): Boolean = isPrefix("CLion")
  @JvmStatic fun isAppCode(): Boolean = isPrefix("AppCode")
}
