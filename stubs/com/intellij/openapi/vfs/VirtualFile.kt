// Stand-in for the IDE's VirtualFile: a file of the local file system, known by its path.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.UserDataHolderBase
import java.io.File

open class VirtualFile(val path: String) : UserDataHolderBase() {
  val name: String get() = File(path).name
  val isValid: Boolean get() = File(path).exists()
  val isDirectory: Boolean get() = File(path).isDirectory

  override fun equals(other: Any?) = other is VirtualFile && other.path == path
  override fun hashCode() = path.hashCode()
  override fun toString() = path
}
