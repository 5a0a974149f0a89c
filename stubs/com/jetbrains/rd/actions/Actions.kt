// Stand-in for the platform's action helpers: ids for actions without one, and a presentation as the client's model.
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import com.jetbrains.rd.ide.model.ActionPresentationModel
import com.jetbrains.rd.platform.codeWithMe.ThreadSafeIdHolder

/** A session's ids for actions that have no registered id. */
class DynamicActionsIdHolder {
  private val ids = ThreadSafeIdHolder()

  fun getOrCreateId(action: AnAction): String = "dynamic." + ids.getId(action)
}

@Suppress("UNUSED_PARAMETER")
fun Presentation.toModel(action: AnAction): ActionPresentationModel = ActionPresentationModel(text, isEnabled, isVisible)
