// Stand-in for the IDE's actions and action groups.
package com.intellij.openapi.actionSystem

import java.util.concurrent.CopyOnWriteArrayList

abstract class AnAction

abstract class ActionGroup : AnAction()

open class DefaultActionGroup : ActionGroup() {
  private val actions = CopyOnWriteArrayList<AnAction>()

  fun addAll(vararg actions: AnAction) {
    this.actions.addAll(actions)
  }

  fun removeAll() = actions.clear()
}
