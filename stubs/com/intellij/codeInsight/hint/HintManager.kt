// Stand-in for the IDE's hint manager: the stand-in shows no hints, so there are none to hide.
package com.intellij.codeInsight.hint

import com.intellij.openapi.components.service

class HintManager {
  fun hideAllHints() {}

  companion object {
    @JvmStatic fun getInstance(): HintManager = service()
  }
}
