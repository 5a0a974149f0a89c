package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.ActionModel
import com.jetbrains.rd.ide.model.ActionRefModel
import com.jetbrains.rd.ide.model.SeparatorModel

/** Turns a session's actions into the models its client shows; an action is named by the id its presentation is sent under. */
class BackendActionConverter(private val session: ClientAppSession) {
  class Options

  fun createModel(action: AnAction, options: Options): ActionModel? = when (action) {
    is EmptyAction -> null
    is Separator -> SeparatorModel
    else -> ActionRefModel(BackendActionIdProvider.getOrCreateId(action, session), action is ActionGroup)
  }
}
