// Stand-in for the IDE's shared-document manager: binds a file's document, once, to the id the back end gives it.
package com.intellij.openapi.editor.impl.ad.v2

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class AdTheManagerV2 {
  private val entities = ConcurrentHashMap<VirtualFile, Any>()

  fun bindBackendDocEntity(file: VirtualFile, createId: (Any) -> Any) {
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return
    entities.computeIfAbsent(file) { createId(document) }
  }

  companion object {
    @JvmStatic fun getInstance(): AdTheManagerV2 = service()
  }
}
