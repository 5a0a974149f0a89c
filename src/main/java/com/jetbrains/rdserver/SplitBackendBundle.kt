/*
 * Looks up the back end's localized messages and fills their placeholders with MessageFormat.
 */
package com.jetbrains.rdserver

import java.text.MessageFormat
import java.util.ResourceBundle

object SplitBackendBundle {
  private const val BUNDLE = "messages.SplitBackendBundle"
  /**
   * Loaded once, on the first message.
   */
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
