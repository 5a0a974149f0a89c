package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.vfs.VirtualFile

/** Gives a guest's client its own model of the editor of [FileEditorProvider]s it accepts, in place of an editor on the back end. */
interface BackendFileEditorModelCreator {
  fun accept(session: ClientProjectSession, file: VirtualFile, provider: FileEditorProvider): Boolean

  companion object {
    val EP = ExtensionPointName<BackendFileEditorModelCreator>("com.jetbrains.rdserver.fileEditorModelCreator")
  }
}
