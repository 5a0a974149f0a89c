// Stand-in for the IDE's project: a named folder with its own services and message bus.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager

open class Project(val name: String, val basePath: String? = null) : ComponentManager() {
  override fun toString() = "Project($name)"
}
