// Stand-in for the IDE's editor composite: the editors of one open file, one of them selected, disposed with it.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorComposite
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class EditorCompositeModel(val fileEditorAndProviderList: List<FileEditorWithProvider>)

/** A model known at once; whether opening it notifies the listeners is the caller's to say. */
class PrecomputedFlow(val model: EditorCompositeModel, @Suppress("UNUSED_PARAMETER") fireFileOpened: Boolean) : Flow<EditorCompositeModel> {
  override suspend fun collect(collector: FlowCollector<EditorCompositeModel>) = collector.emit(model)
}

/**
 * Only three open options are kept, while the IDE's class also has options such as pinning, the
 * tab index and use of the preview tab.
 */
data class FileEditorOpenOptions(val selectAsCurrent: Boolean = true, val reuseOpen: Boolean = false, val requestFocus: Boolean = false)

open class EditorComposite(
  val file: VirtualFile,
  model: Flow<EditorCompositeModel>,
  val project: Project,
  private val coroutineScope: CoroutineScope,
) : FileEditorComposite, Disposable {
  @Volatile var allEditorsWithProviders: List<FileEditorWithProvider> = emptyList()
    private set
  private val selected = MutableStateFlow<FileEditorWithProvider?>(null)

  init {
    if (model is PrecomputedFlow) setModel(model.model)
    else coroutineScope.launch { model.collect(::setModel) }
  }

  private fun setModel(model: EditorCompositeModel) {
    allEditorsWithProviders = model.fileEditorAndProviderList
    if (selected.value !in allEditorsWithProviders) selected.value = allEditorsWithProviders.firstOrNull()
  }

  override val allEditors: List<FileEditor> get() = allEditorsWithProviders.map { it.fileEditor }
  val selectedWithProvider: FileEditorWithProvider? get() = selected.value
  val selectedWithProviderFlow: StateFlow<FileEditorWithProvider?> get() = selected

  fun setSelectedEditor(providerId: String) {
    allEditorsWithProviders.firstOrNull { it.provider.editorTypeId == providerId }?.let(::setSelectedEditor)
  }

  fun setSelectedEditor(editorWithProvider: FileEditorWithProvider) {
    if (editorWithProvider in allEditorsWithProviders) selected.value = editorWithProvider
  }

  override fun dispose() {
    coroutineScope.cancel()
    allEditors.forEach(Disposer::dispose)
  }

  override fun toString() = "EditorComposite(${file.name})"
}

/** The host's history of places: it keeps no places here. */
class IdeDocumentHistoryImpl : IdeDocumentHistory() {
  override fun onSelectionChanged() {}
}
