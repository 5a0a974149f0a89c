// Stand-in for the protocol's action models: presentations, groups' children and actions as the client shows them.
package com.jetbrains.rd.ide.model

data class ActionPresentationModel(val text: String?, val isEnabled: Boolean, val isVisible: Boolean)

data class ActionIdAndPresentationModel(val id: String, val presentation: ActionPresentationModel)

data class GroupIdAndChildrenModel(val id: String, val children: List<ActionModel>)

sealed class ActionModel

data class ActionRefModel(val id: String, val isGroup: Boolean) : ActionModel()

object SeparatorModel : ActionModel()
