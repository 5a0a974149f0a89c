// Stand-in for the platform's message bundle: the texts of the keys the plug-in uses; an unknown key gives !key!.
package com.jetbrains.rd.platform.codeWithMe

import java.text.MessageFormat

object PlatformSplitBundle {
  private val texts = mapOf(
    "dialog.title.upload.logs" to "Send Logs",
  )

  @JvmStatic fun message(key: String, vararg params: Any?): String = texts[key]?.let { MessageFormat.format(it, *params) } ?: "!$key!"
}
