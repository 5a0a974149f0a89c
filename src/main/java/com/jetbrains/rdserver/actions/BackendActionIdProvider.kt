package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.actions.DynamicActionsIdHolder

object BackendActionIdProvider {
  /** The id under which [action] is registered, if it is. */
  fun getId(action: AnAction, session: ClientAppSession): String? = ActionManager.getInstance().getId(action)

  /** The id an action's presentation is sent under: its registered id, else its merge id, else one made for it. */
  fun getOrCreateId(action: AnAction, session: ClientAppSession, holder: DynamicActionsIdHolder = session.service()): String =
    getId(action, session) ?: (action as? ActionWithMergeId)?.mergeId ?: holder.getOrCreateId(action)
}
