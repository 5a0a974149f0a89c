// Stand-in for the IDE's file document manager: one document a file, loaded from its content.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()

  fun getDocument(file: VirtualFile): Document? {
    if (!file.isValid || file.isDirectory) return null
    return documents.computeIfAbsent(file) { Document(String(file.contentsToByteArray())) }
  }

  fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

  companion object {
    @JvmStatic fun getInstance(): FileDocumentManager = service()
  }
}
