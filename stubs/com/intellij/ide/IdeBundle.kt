// Stand-in for the IDE's message bundle: the texts of the keys the plug-in uses; an unknown key gives !key!.
package com.intellij.ide

import java.text.MessageFormat

object IdeBundle {
  private val texts = mapOf(
    "progress.title.collect.client.logs" to "Collecting client logs",
    "progress.title.archive.logs" to "Archiving logs",
    "progress.text.receive.logs" to "Receiving logs",
  )

  @JvmStatic fun message(key: String, vararg params: Any?): String = texts[key]?.let { MessageFormat.format(it, *params) } ?: "!$key!"
}
