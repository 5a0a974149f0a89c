// Stand-in for the IDE's remote behaviour of actions: where an action runs, and an id under which equal actions merge.
package com.intellij.openapi.actionSystem.remoting

enum class ActionRemoteBehavior { FrontendOnly, BackendOnly }

interface ActionRemoteBehaviorSpecification {
  val behavior: ActionRemoteBehavior
}

interface ActionWithMergeId {
  val mergeId: String
}
