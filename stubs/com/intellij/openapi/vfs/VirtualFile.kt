// Stand-in for the IDE's VirtualFile: a file of the local file system, known by its path.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.UserDataHolderBase
import java.io.File

private const val MAX_CONTENT_LENGTH = 20L * 1024 * 1024

open class VirtualFile(val path: String) : UserDataHolderBase() {
  val name: String get() = File(path).name
  val isValid: Boolean get() = File(path).exists()
  val isDirectory: Boolean get() = File(path).isDirectory
  val url: String get() = "file://$path"
  val presentableUrl: String get() = path
  val canonicalPath: String get() = File(path).canonicalPath
  val length: Long get() = if (isDirectory) 0 else File(path).length()

  fun contentsToByteArray(): ByteArray = File(path).readBytes()

  override fun equals(other: Any?) = other is VirtualFile && other.path == path
  override fun hashCode() = path.hashCode()
  override fun toString() = path
}

/** Whether the file is too large for the IDE to load its content. */
fun VirtualFile.isTooLarge(): Boolean = length > MAX_CONTENT_LENGTH
