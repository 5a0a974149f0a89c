/*
 * Checks the data a backend data context gives for a project-view selection sent by a client. It
 * covers virtual files, PSI elements, navigatables, paste target, IDE view, module keys, module
 * groups and the copy, cut, paste and delete providers. Before each test a fresh src directory
 * with Main.kt is made under a temp root, and a module "app" built with the src path is added to
 * the project. context connects a new client of the given type, opens the project for it and wraps
 * the selected paths. A plain guest still gets read data but no clipboard or delete provider, and
 * an empty selection gives null for the element keys.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.jetbrains.rdserver.actions.BackendDataContext
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import guest.GuestClient
import host.loadPlugin
import host.openProjectForGuest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class BackendProjectViewDataProviderTest {
  /**
   * JUnit injects the temp directory before setUp runs, and setUp builds every path from it.
   */
  @TempDir lateinit var root: File
  private val project = Project("demo").apply { loadPlugin(this) }
  private val disposable = Disposer.newDisposable()
  private lateinit var src: File
  private lateinit var main: File
  private lateinit var module: Module

  @BeforeEach
  fun setUp() {
    src = File(root, "src").apply { mkdirs() }
    main = File(src, "Main.kt").apply { writeText("fun main() {}") }
    // Passing the src path here is what lets a selection of src alone resolve to this module as a
    // module context.
    module = Module("app", File(root, "app.iml").path, src.path)
    ModuleManager.getInstance(project).modules.add(module)
    // The application plugin is loaded per test on a disposable that tearDown disposes.
    loadPlugin(ApplicationManager.getApplication(), disposable)
  }

  @AfterEach
  fun tearDown() = Disposer.dispose(disposable)

  private fun context(type: ClientType, vararg selected: File) =
    BackendDataContext(openProjectForGuest(GuestClient.connect("guest-${System.nanoTime()}", type).session, project),
                       BackendProjectViewSelection(selected.map { it.path }))

  @Test
  fun `a directory and a file selected give their files, elements, paste target, module and providers`() {
    val context = context(ClientType.CONTROLLER, src, main)
    val dir = PsiDirectory(project, VirtualFile(src.path))
    val file = PsiFile(project, VirtualFile(main.path))
    // Arrays follow the selection order: the directory first, then the file.
    assertArrayEquals(arrayOf(dir.virtualFile, file.virtualFile), context.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY))
    // The single-value keys resolve to the first selected item, the directory.
    assertEquals(dir.virtualFile, context.getData(CommonDataKeys.VIRTUAL_FILE))
    assertArrayEquals(arrayOf(dir, file), context.getData(LangDataKeys.PSI_ELEMENT_ARRAY))
    assertEquals(2, context.getData(CommonDataKeys.NAVIGATABLE_ARRAY)!!.size)
    assertEquals(dir, context.getData(LangDataKeys.PSI_ELEMENT))
    assertEquals(dir, context.getData(LangDataKeys.PASTE_TARGET_PSI_ELEMENT))
    assertArrayEquals(arrayOf(dir), context.getData(LangDataKeys.IDE_VIEW)!!.getDirectories())
    assertEquals(module, context.getData(PlatformCoreDataKeys.MODULE))
    // With a directory and a file selected, the single module context is null, yet the array form
    // still holds the module.
    assertNull(context.getData(LangDataKeys.MODULE_CONTEXT))
    assertArrayEquals(arrayOf(module), context.getData(LangDataKeys.MODULE_CONTEXT_ARRAY))
    // The module group is built from the module file path.
    assertArrayEquals(arrayOf(ModuleGroup(listOf(module.moduleFilePath))), context.getData(ModuleGroup.ARRAY_DATA_KEY))
    assertTrue(context.getData(PlatformDataKeys.COPY_PROVIDER)!!.isCopyEnabled(context))
    assertNotNull(context.getData(PlatformDataKeys.CUT_PROVIDER))
    assertNotNull(context.getData(PlatformDataKeys.PASTE_PROVIDER))
    val delete = context.getData(PlatformDataKeys.DELETE_ELEMENT_PROVIDER)!!
    assertTrue(delete.canDeleteElement(context))
    // Deleting really removes the selected src directory, together with Main.kt, from disk.
    delete.deleteElement(context)
    assertFalse(src.exists())
  }

  @Test
  fun `a file's paste target is its directory and a module root is a module context`() {
    val context = context(ClientType.CONTROLLER, main)
    // A selected file's paste target is its parent directory.
    assertEquals(PsiDirectory(project, VirtualFile(src.path)), context.getData(LangDataKeys.PASTE_TARGET_PSI_ELEMENT))
    assertEquals(module, context(ClientType.CONTROLLER, src).getData(LangDataKeys.MODULE_CONTEXT))
  }

  @Test
  fun `a guest without write access gets no clipboard or delete provider`() {
    val context = context(ClientType.GUEST, src, main)
    // A guest still sees read-only data such as the selected files.
    assertNotNull(context.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY))
    assertNull(context.getData(PlatformDataKeys.COPY_PROVIDER))
    assertNull(context.getData(PlatformDataKeys.CUT_PROVIDER))
    assertNull(context.getData(PlatformDataKeys.PASTE_PROVIDER))
    assertNull(context.getData(PlatformDataKeys.DELETE_ELEMENT_PROVIDER))
  }

  @Test
  fun `an empty selection gives nothing`() {
    val context = context(ClientType.CONTROLLER)
    for (key in listOf(CommonDataKeys.NAVIGATABLE_ARRAY, PlatformDataKeys.VIRTUAL_FILE_ARRAY, CommonDataKeys.VIRTUAL_FILE,
                       LangDataKeys.PSI_ELEMENT_ARRAY, LangDataKeys.PSI_ELEMENT, LangDataKeys.PASTE_TARGET_PSI_ELEMENT,
                       PlatformCoreDataKeys.MODULE, LangDataKeys.MODULE_CONTEXT)) {
      // The key's string form is the failure message, so a failing assertion names the key that
      // was not null.
      assertNull(context.getData(key), key.toString())
    }
    // The IDE view and the copy provider are still given for an empty selection, but with no
    // directories and copying disabled.
    assertEquals(0, context.getData(LangDataKeys.IDE_VIEW)!!.getDirectories().size)
    assertFalse(context.getData(PlatformDataKeys.COPY_PROVIDER)!!.isCopyEnabled(context))
  }
}
