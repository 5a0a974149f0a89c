// Stand-in for the protocol's remote settings models: the settings sessions the back end offers a client, and the configurables the client opens in one.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

/** A project's settings session, or the IDE's (no project). */
data class RemoteSettingsSessionKey(val projectId: RdProjectId?)

data class ConfigurableInfo(val id: String, val displayName: String)

data class ConfigurableGroupInfo(val id: String, val configurableIds: List<String>)

class RemoteSettingsSession(val configurablesInfos: List<ConfigurableInfo>, val groupInfos: List<ConfigurableGroupInfo>) {
  /** The configurables the client opens, by id. */
  val configurablesModels = ViewableMap<String, ConfigurableModel>()
  val apply = Signal<Unit>()
  val cancel = Signal<Unit>()
  /** The text the client searches the settings for. */
  val searchFilter = Property("")
  /** Set by the client once it no longer shows the session. */
  val canBeDisposed = Property(false)
  val plannedToDispose = Property(false)
}

class ConfigurableModel {
  val apply = Signal<Unit>()
  val reset = Signal<Unit>()
  val checkIsModified = Signal<Unit>()
  val isModified = Property(false)
  val contentComponent = Property<ConfigurableComponent?>(null)
  val topComponentModel = Property<TopComponentModel?>(null)
}

class ConfigurableComponent {
  val content = Property<ConfigurableComponentContent?>(null)
}

sealed class ConfigurableComponentContent

class BeControlConfigurableComponentContent(val control: BeControl) : ConfigurableComponentContent()

class EmptyConfigurableComponentContent : ConfigurableComponentContent()

class TopComponentModel {
  val topComponentControllerModel = Property<TopComponentControllerModel?>(null)
  val topComponent = Property<BeControl?>(null)
}

class TopComponentControllerModel {
  val leftComponent = Property<BeControl?>(null)
  val progressVisible = Property(false)
}

class RemoteSettingsModel {
  val remoteSettingsSessions = ViewableMap<RemoteSettingsSessionKey, RemoteSettingsSession>()
}

val IProtocol.remoteSettingsModel: RemoteSettingsModel get() = getOrCreateExtension(RemoteSettingsModel::class) { RemoteSettingsModel() }
