/*
 * Shows IDE editors to a client as text controls, each one bound through BackendEditorHost for the
 * given lifetime. Editor components and console views each become a single control. A language
 * console becomes a vertical grid with its output editor above its input editor.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTextControl
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.editors.BackendEditorHost
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shared across the whole process; the first bound editor is named "converted:1", the next
 * "converted:2", and so on.
 */
private val lastEditorId = AtomicInteger()

/** Shows the editor to the session's client as a text control while [lifetime] lasts; the control names it. */
private fun Editor.toTextControl(trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
  BeTextControl(BackendEditorHost.getInstance(trackOptions.session).bind(lifetime, this, "converted:${lastEditorId.incrementAndGet()}").textControlId)

class EditorComponentConverter : RdConverter<EditorComponentImpl> {
  override fun convert(component: EditorComponentImpl, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    component.editor.toTextControl(trackOptions, lifetime)
}

class ConsoleViewConverter : RdConverter<ConsoleViewImpl> {
  override fun convert(component: ConsoleViewImpl, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    component.editor.toTextControl(trackOptions, lifetime)
}

/** A language console's output editor, with its input editor under it. */
class LanguageConsoleConverter : RdConverter<LanguageConsoleImpl> {
  /**
   * Each row binds its own editor, so one console uses two counter values, output first and then
   * input.
   */
  override fun convert(component: LanguageConsoleImpl, trackOptions: TrackOptions, lifetime: Lifetime): BeControl = verticalGrid {
    row { component.editor.toTextControl(trackOptions, lifetime) }
    row { component.consoleEditor.toTextControl(trackOptions, lifetime) }
  }
}
