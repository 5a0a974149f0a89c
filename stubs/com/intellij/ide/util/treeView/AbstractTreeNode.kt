// Stand-in for the IDE's tree node: a node of a view's tree that holds a value of the project.
package com.intellij.ide.util.treeView

import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable

abstract class AbstractTreeNode<T : Any>(val project: Project, val value: T) : Navigatable {
  override fun toString() = "${javaClass.simpleName}($value)"
}
