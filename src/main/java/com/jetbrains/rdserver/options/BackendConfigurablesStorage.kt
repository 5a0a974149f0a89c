package com.jetbrains.rdserver.options

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.ConfigurableGroupInfo
import com.jetbrains.codeWithMe.model.ConfigurableInfo

/** The configurables that the plug-ins declare for the IDE, and for [project] when there is one, by id. */
class BackendConfigurablesStorage(project: Project?) {
  private val declared = Configurable.APPLICATION_CONFIGURABLE.extensionList.map { it to it.createConfigurable(null) } +
                         project?.let { Configurable.PROJECT_CONFIGURABLE.extensionList.map { ep -> ep to ep.createConfigurable(it) } }.orEmpty()
  private val byId = declared.associate { (ep, configurable) -> ep.id to configurable }

  val configurables: List<Configurable> = byId.values.toList()

  val configurablesInfos: List<ConfigurableInfo> = byId.map { (id, configurable) -> ConfigurableInfo(id, configurable.displayName) }

  val groupInfos: List<ConfigurableGroupInfo> =
    declared.groupBy({ it.first.groupId }, { it.first.id }).map { (groupId, ids) -> ConfigurableGroupInfo(groupId, ids) }

  fun getConfigurable(id: String): Configurable? = byId[id]
}

/** The component this configurable shows above its page, if it has one. */
fun Configurable.asTopComponentProvider(): Configurable.TopComponentProvider? = this as? Configurable.TopComponentProvider
