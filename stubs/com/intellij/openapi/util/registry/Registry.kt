// Stand-in for the IDE's registry: each key's value is a setting (a system property of the key's name); unset, a flag is off and a text is empty.
package com.intellij.openapi.util.registry

object Registry {
  @JvmStatic fun `is`(key: String): Boolean = System.getProperty(key).toBoolean()

  @JvmStatic fun stringValue(key: String): String = System.getProperty(key).orEmpty()
}
