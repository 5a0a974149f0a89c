package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection

/** What a guest's action request brings to its data providers. */
object BackendDataKeys {
  @JvmField val PROJECT_SESSION = DataKey.create<ClientProjectSession>("rdserver.projectSession")
  @JvmField val PROJECT_VIEW_SELECTION = DataKey.create<BackendProjectViewSelection>("rdserver.projectViewSelection")
}
