// Stand-in for the IDE's project view node: a tree node for a value of the project, with the file it stands for.
package com.intellij.ide.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class ProjectViewNode<T : Any>(project: Project, value: T, open val virtualFile: VirtualFile? = null) : AbstractTreeNode<T>(project, value)
