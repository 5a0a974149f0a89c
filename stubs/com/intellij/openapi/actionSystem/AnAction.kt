// Stand-in for the IDE's actions: an action with its template presentation, groups of actions, separators and empty actions.
package com.intellij.openapi.actionSystem

import java.util.concurrent.CopyOnWriteArrayList

open class AnAction(text: String? = null) {
  val templatePresentation: Presentation = Presentation(text)
}

abstract class ActionGroup(text: String? = null) : AnAction(text) {
  abstract fun getChildren(): List<AnAction>
}

class Separator : AnAction()

class EmptyAction : AnAction()

open class DefaultActionGroup : ActionGroup() {
  private val actions = CopyOnWriteArrayList<AnAction>()

  override fun getChildren(): List<AnAction> = actions.toList()

  fun addAll(vararg actions: AnAction) {
    this.actions.addAll(actions)
  }

  fun removeAll() = actions.clear()
}
