// Stand-in for the IDE's build descriptors and file navigatable: what a build is and where a build message points.
package com.intellij.build

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable

interface BuildDescriptor {
  val id: Any
  val title: String
  val workingDir: String
  val startTime: Long
}

class DefaultBuildDescriptor(
  override val id: Any,
  override val title: String,
  override val workingDir: String,
  override val startTime: Long,
) : BuildDescriptor {
  var isActivateToolWindowWhenAdded: Boolean = false
  var isActivateToolWindowWhenFailed: Boolean = true
  var isAutoFocusContent: Boolean = false
}

class FileNavigatable(val project: Project, private val fileDescriptor: OpenFileDescriptor?) : Navigatable {
  fun getFileDescriptor(): OpenFileDescriptor? = fileDescriptor
}
