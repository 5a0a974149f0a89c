/*
 * Builds a project inside a temp folder, connects a guest and exercises GuestFileEditorManager for
 * that guest's project session. Building the manager loads file editors and the plugin and
 * subscribes to the editor manager and notification topics. It records each event as text in
 * events, so tests compare ordered lists. The guest's side is read through guest.editorArea, its
 * tabs and selectedTab. Files outside the project, files too large to open and files no editor
 * takes give FileEditorComposite.EMPTY and open no tab.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.Notifications
import com.intellij.openapi.fileEditor.FileEditorComposite
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.getTextControlId
import guest.GuestClient
import host.loadFileEditors
import host.loadPlugin
import host.openProjectForGuest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path

class GuestFileEditorManagerTest {
  @TempDir lateinit var dir: Path
  private val disposable = Disposer.newDisposable()
  private val events = mutableListOf<String>()
  /**
   * Lazy, because the temp folder is injected only after the test instance is built.
   */
  private val project by lazy { Project("demo", dir.resolve("project").toString()) }
  private val guest by lazy { GuestClient.connect("guest-${System.nanoTime()}").also { loadPlugin(it.session) } }
  /**
   * The session the manager works for is the guest's project session returned by
   * openProjectForGuest.
   */
  private val session by lazy { openProjectForGuest(guest.session, project) }
  private val manager by lazy {
    loadFileEditors(project, disposable)
    loadPlugin(project)
    project.messageBus.connect(disposable).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun fileOpened(source: FileEditorManager, file: VirtualFile) { events += "opened ${file.name}" }
      override fun fileClosed(source: FileEditorManager, file: VirtualFile) { events += "closed ${file.name}" }
      override fun selectionChanged(event: FileEditorManagerEvent) {
        // Records the name of the newly selected file, or "null" when nothing is selected.
        events += "selected ${event.newEditorWithProvider?.fileEditor?.file?.name}"
      }
    })
    // ClientId.current shows which client a notification was shown to.
    project.messageBus.connect(disposable).subscribe(Notifications.TOPIC, Notifications { events += "told ${ClientId.current}: ${it.content}" })
    GuestFileEditorManager.getInstance(session)
  }

  private fun file(relative: String, text: String = "text of $relative"): VirtualFile {
    val path = dir.resolve(relative)
    Files.createDirectories(path.parent)
    // Writes the text and wraps the written path.
    return VirtualFile(Files.writeString(path, text).toString())
  }

  @AfterEach
  fun tearDown() = Disposer.dispose(disposable)

  @Test
  fun `a guest opens, reopens, switches and closes files`() {
    val a = file("project/a.txt")
    val b = file("project/b.txt")
    val first = manager.openFile(a, FileEditorOpenOptions())
    val second = runBlocking { manager.openFileAsync(b, FileEditorOpenOptions()) }

    assertEquals(listOf(first, second), manager.getAllComposites())
    assertEquals(b, manager.getSelectedFile())
    // For each file the selection event comes before the open event.
    assertEquals(listOf("selected a.txt", "opened a.txt", "selected b.txt", "opened b.txt"), events)
    assertEquals(listOf(a.url, b.url), guest.editorArea.tabs.values.toList())
    assertEquals(b.url, guest.editorArea.selectedTab)
    val secondEditor = (second.allEditors.single() as TextEditor).editor
    // The editor's text control id leads back through BackendEditorHost to the same editor, so
    // opening binds it.
    assertEquals(secondEditor, BackendEditorHost.getInstance(guest.session).tryGetSynchronizer(secondEditor.getTextControlId()!!)?.editor)

    events.clear()
    // reuseOpen returns the existing composite, opens no second one and fires only a selection
    // event.
    assertSame(first, manager.openFile(a, FileEditorOpenOptions(reuseOpen = true)))
    assertEquals(2, manager.getAllComposites().size)
    assertEquals(listOf("selected a.txt"), events)

    events.clear()
    // Selecting a tab on the guest side changes the manager's selected file and fires a selection
    // event.
    guest.editorArea.select(b.url)
    assertEquals(b, manager.getSelectedFile())
    manager.closeFile(b, true)
    assertEquals(listOf("selected b.txt", "closed b.txt"), events)
    assertEquals(listOf(first), manager.getAllComposites())
    // Closing removes the file and disposes its editors; the next check shows the editor also lost
    // its text control id.
    assertTrue(!manager.isFileOpen(b) && second.allEditors.all { Disposer.isDisposed(it) })
    assertNull(secondEditor.getTextControlId())
    assertEquals(listOf(a.url), guest.editorArea.tabs.values.toList())
  }

  @Test
  fun `files the guest may not see, too large files and files no editor takes are not opened`() {
    val outside = file("elsewhere/secret.txt")
    val large = file("project/large.log")
    // 21L shl 20 is 22,020,096 bytes, large enough for the manager to refuse the file.
    RandomAccessFile(large.path, "rw").use { it.setLength(21L shl 20) }
    val folder = VirtualFile(Files.createDirectories(dir.resolve("project/folder")).toString())

    // A file outside the project is refused without notifying the guest; only the two messages
    // below appear.
    assertSame(FileEditorComposite.EMPTY, manager.openFile(outside, FileEditorOpenOptions()))
    assertSame(FileEditorComposite.EMPTY, manager.openFile(large, FileEditorOpenOptions()))
    // A folder is a file that no editor takes.
    assertSame(FileEditorComposite.EMPTY, runBlocking { manager.openFileAsync(folder, FileEditorOpenOptions()) })

    assertEquals(listOf("told ${guest.session.clientId}: The file is too large to open.",
                        "told ${guest.session.clientId}: No editor can open this kind of file."), events)
    assertTrue(manager.getAllComposites().isEmpty() && guest.editorArea.tabs.isEmpty())
  }

  @Test
  fun `the selected editor is marked as focused while the guest's focus is in the editor area`() {
    val editor = manager.openFile(file("project/a.txt"), FileEditorOpenOptions()).allEditors.single()
    assertEquals(null, editor.component.getClientProperty("UIUtil.markedAsFocused"))
    // Focus in the guest's editor area sets the marker on the selected editor's component.
    guest.editorArea.focusEditorArea()
    assertEquals(true, editor.component.getClientProperty("UIUtil.markedAsFocused"))
  }

  @Test
  fun `a guest leaving closes all its files`() {
    val editors = listOf(file("project/a.txt"), file("project/b.txt")).flatMap { manager.openFile(it, FileEditorOpenOptions()).allEditors }
    events.clear()
    // Disposing the guest's project session closes its files in the order they were opened and
    // disposes their editors.
    Disposer.dispose(session)
    assertEquals(listOf("closed a.txt", "closed b.txt"), events)
    assertTrue(manager.getAllComposites().isEmpty() && editors.all { Disposer.isDisposed(it) })
    assertTrue(guest.editorArea.tabs.isEmpty())
  }
}
