// Stand-in for the IDE's build events and their results: what a build tells while it runs.
package com.intellij.build.events

import com.intellij.build.BuildDescriptor
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable

open class BuildEvent(val id: Any, val parentId: Any?, val eventTime: Long, val message: String)

open class StartEvent(id: Any, parentId: Any?, eventTime: Long, message: String) : BuildEvent(id, parentId, eventTime, message)

class StartBuildEvent(val buildDescriptor: BuildDescriptor, message: String) :
  StartEvent(buildDescriptor.id, null, buildDescriptor.startTime, message)

open class FinishEvent(id: Any, parentId: Any?, eventTime: Long, message: String, val result: EventResult) :
  BuildEvent(id, parentId, eventTime, message)

class FinishBuildEvent(buildId: Any, parentId: Any?, eventTime: Long, message: String, result: EventResult) :
  FinishEvent(buildId, parentId, eventTime, message, result)

class MessageEvent(
  id: Any, parentId: Any?, eventTime: Long, message: String,
  val kind: Kind, val group: String, details: String?, private val navigatable: Navigatable? = null,
) : BuildEvent(id, parentId, eventTime, message) {
  enum class Kind { ERROR, WARNING, INFO, STATISTICS, SIMPLE }

  val result: MessageEventResult = MessageEventResult(kind, details)

  fun getNavigatable(@Suppress("UNUSED_PARAMETER") project: Project): Navigatable? = navigatable
}

class MessageEventResult(val kind: MessageEvent.Kind, val details: String?)

class OutputBuildEvent(id: Any, parentId: Any?, eventTime: Long, message: String, val isStdOut: Boolean) :
  BuildEvent(id, parentId, eventTime, message)

class ProgressBuildEvent(id: Any, parentId: Any?, eventTime: Long, message: String, val total: Long, val progress: Long, val unit: String) :
  BuildEvent(id, parentId, eventTime, message)

interface EventResult
class SuccessResult : EventResult
/**
 * Carries no failures in this stub, while the platform's FailureResult interface lists the build's
 * failures.
 */
class FailureResult : EventResult
class SkippedResult : EventResult
