// Stand-in for the IDE's action update session: caches each action's presentation and each group's children under their keys.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation

class SuspendingUpdateSession {
  private val caches = LinkedHashMap<Pair<AnAction, String>, Any>()

  private fun <T : Any> cached(action: AnAction, key: String, compute: () -> T): T = synchronized(caches) {
    @Suppress("UNCHECKED_CAST")
    caches.getOrPut(action to key, compute) as T
  }

  /**
   * Clones the template presentation without running the action's update, which the platform
   * session does before caching.
   */
  suspend fun presentationSuspend(action: AnAction): Presentation = cached(action, PRESENTATION) { action.templatePresentation.clone() }

  suspend fun childrenSuspend(group: ActionGroup): List<AnAction> = cached(group, CHILDREN) { group.getChildren() }

  fun visitCaches(visitor: (AnAction, String, Any) -> Unit) {
    synchronized(caches) { caches.toList() }.forEach { (k, v) -> visitor(k.first, k.second, v) }
  }

  private companion object {
    const val PRESENTATION = "presentation"
    const val CHILDREN = "children"
  }
}
