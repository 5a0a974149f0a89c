// Stand-in for the protocol's file, file editor and focus models that the back end and the guest's client share.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

data class RdVirtualFile(val url: String, val name: String)

/** The files the client knows, by id. */
class RdVfsModel {
  val files = ViewableMap<Int, RdVirtualFile>()
}

data class RdEditorComposite(val fileId: Int, val editorTypeIds: List<String>)

data class RdOpenEditorRequest(val compositeId: Int, val requestFocus: Boolean)

/** The guest's open composites by id; the back end asks to open and close them, the client tells which one the guest selects. */
class RdFileEditorModel {
  val composites = ViewableMap<Int, RdEditorComposite>()
  val openEditor = Signal<RdOpenEditorRequest>()
  val closeFileWithCopies = Signal<Int>()
  val selectComposite = Signal<Int>()
}

abstract class RdFocusLocation

class RdEditorAreaFocusLocation : RdFocusLocation()

/** Where the guest's focus is in its client. */
class RdUserFocusModel {
  val focusLocation = OptProperty<RdFocusLocation>()
}

val IProtocol.vfsModel: RdVfsModel get() = getOrCreateExtension(RdVfsModel::class) { RdVfsModel() }
val IProtocol.fileEditorModel: RdFileEditorModel get() = getOrCreateExtension(RdFileEditorModel::class) { RdFileEditorModel() }
val IProtocol.userFocusModel: RdUserFocusModel get() = getOrCreateExtension(RdUserFocusModel::class) { RdUserFocusModel() }
