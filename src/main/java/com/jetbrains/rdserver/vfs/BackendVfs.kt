package com.jetbrains.rdserver.vfs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.codeWithMe.model.RdVirtualFile
import com.jetbrains.codeWithMe.model.vfsModel
import com.jetbrains.rdserver.core.protocol

/**
 * The id under which the client of [session] knows [file]; a file it doesn't know yet gets one if [bindIfAbsent].
 * Null for a file that is gone.
 */
fun bind(file: VirtualFile, session: ClientAppSession, bindIfAbsent: Boolean): Int? {
  if (!file.isValid) return null
  val files = session.protocol.vfsModel.files
  synchronized(files) {
    files.entries.firstOrNull { it.value.url == file.url }?.let { return it.key }
    if (!bindIfAbsent) return null
    val id = files.size + 1
    files[id] = RdVirtualFile(file.url, file.name)
    return id
  }
}
