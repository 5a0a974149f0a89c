// Stand-in for the IDE's VirtualFile: a file known by its path.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.UserDataHolderBase

open class VirtualFile(val path: String) : UserDataHolderBase() {
  override fun toString() = path
}
