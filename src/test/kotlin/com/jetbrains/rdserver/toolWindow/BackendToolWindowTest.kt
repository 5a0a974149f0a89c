/*
 * Checks how BackendToolWindowModeProvider picks a tool window mode per client session, and how
 * BackendServerToolWindowManager gives each guest its own tool windows. Each test gets a fresh
 * instance with a project, a controller session and a guest session. Overrides come through two
 * system properties and through extensions registered on disposable. tearDown disposes the
 * extensions, unregisters every app session and clears both properties, so no mode or session
 * leaks into the next test. The last test drives real windows through a recording factory and
 * follows their state into each guest's toolWindowsModel.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode.*
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.ide.model.uiautomation.toolWindowsModel
import com.jetbrains.rdserver.waitFor
import guest.GuestClient
import host.loadPlugin
import host.openProjectForGuest
import kotlinx.coroutines.awaitCancellation
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JLabel

class BackendToolWindowTest {
  private val project = Project("demo").apply { loadPlugin(this) }
  /**
   * Parent of every extension registered in a test; disposing it in tearDown unregisters them.
   */
  private val disposable = Disposer.newDisposable()
  private val controller = GuestClient.connect("carol", ClientType.CONTROLLER)
  private val guest = GuestClient.connect("dave", ClientType.GUEST).also { loadPlugin(it.session) }
  private val controllerSession = ClientSessionsManager.openProject(controller.session, project)
  private val guestSession = ClientSessionsManager.openProject(guest.session, project)

  @AfterEach
  fun tearDown() {
    Disposer.dispose(disposable)
    // Sessions opened in a test, including extra guests, stay registered until they are removed
    // here.
    ClientSessionsManager.getAppSessions(ClientKind.ALL).forEach { ClientSessionsManager.unregister(it) }
    listOf(FORCED, INSTANCING).forEach { System.clearProperty(it) }
  }

  private fun controllerMode(id: String) = BackendToolWindowModeProvider.getBackendToolWindowMode(id, controllerSession)
  private fun guestMode(id: String) = BackendToolWindowModeProvider.getBackendToolWindowMode(id, guestSession)

  @Test
  fun `a tool window's default mode differs for a controller and a guest`() {
    assertEquals(PROJECTOR_STEALING, controllerMode("Project"))
    assertEquals(PER_CLIENT, guestMode("Project"))
    assertEquals(PER_CLIENT, controllerMode("Terminal"))
    // The property stays set for the rest of this test, so the guest's Bookmarks check below also
    // runs with instancing on.
    System.setProperty(INSTANCING, "true")
    assertEquals(PROJECTOR_INSTANCING, controllerMode("Terminal"))
    assertEquals(UNSUPPORTED, guestMode("Terminal"))
    assertEquals(MIRROR, guestMode("Bookmarks"))
    // A null id gives DISABLE.
    assertEquals(DISABLE, BackendToolWindowModeProvider.getBackendToolWindowMode(null, guestSession))
    assertTrue(BackendToolWindowModeProvider.isSafeToolWindow("Project"))
    assertFalse(BackendToolWindowModeProvider.isSafeToolWindow("Terminal"))
    assertTrue(BackendToolWindowModeProvider.getSupportedToolWindowsList().isNotEmpty())
  }

  @Test
  fun `a forced mode wins, a bad one is ignored, and an unsupported one is disabled for a controller`() {
    // Entries are split on ';' and each one is id=MODE with spaces trimmed. Bookmarks = FALLBACK
    // applies, Find=NONSENSE names no mode and leaves Find at its default MIRROR, and "broken"
    // without '=' is skipped.
    System.setProperty(FORCED, "Bookmarks = FALLBACK;Find=NONSENSE;broken;Terminal=UNSUPPORTED")
    assertEquals(FALLBACK, guestMode("Bookmarks"))
    assertEquals(MIRROR, guestMode("Find"))
    // A forced UNSUPPORTED becomes DISABLE for the controller but stays UNSUPPORTED for the guest.
    assertEquals(DISABLE, controllerMode("Terminal"))
    assertEquals(UNSUPPORTED, guestMode("Terminal"))
  }

  @Test
  fun `an extractor extension chooses the mode`() {
    // An extractor registered for Project outranks the guest's default PER_CLIENT.
    ToolWindowExtractorEP.EP_NAME.registerExtension(ToolWindowExtractorEP("Project", FALLBACK), disposable)
    assertEquals(FALLBACK, guestMode("Project"))
  }

  @Test
  fun `a guest opening the project gets its tool windows, driven through the manager, until its session is disposed`() {
    var created = 0
    val managing = AtomicInteger()
    val windows = ConcurrentHashMap<ClientId, ToolWindow>()
    // Records, per ClientId, the window each init call receives. It also counts running manage
    // coroutines, which stay suspended until cancelled, and counts content creations.
    val factory = object : ViewModelToolWindowFactory {
      override fun init(toolWindow: ToolWindow) { windows[ClientId.current] = toolWindow }
      override suspend fun manage(toolWindow: ToolWindow, toolWindowManager: ToolWindowManager) {
        managing.incrementAndGet()
        try { awaitCancellation() } finally { managing.decrementAndGet() }
      }
      override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        created++
        toolWindow.contentManager.addContent(Content(JLabel("sketch"), "Sketches"))
      }
    }
    ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP("Sketch", factory, ToolWindowAnchor.RIGHT), disposable)
    ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP("Bookmarks", factory), disposable)
    // Bookmarks forced to MIRROR is not published into a guest's toolWindowsModel, so only Sketch
    // shows up below.
    System.setProperty(FORCED, "Bookmarks=MIRROR")
    val (erin, frank) = listOf("erin", "frank").map { GuestClient.connect(it).also { guest -> loadPlugin(guest.session) } }
    val erinSession = openProjectForGuest(erin.session, project)
    openProjectForGuest(frank.session, project)
    val manager = ToolWindowManager.getInstance(project) as BackendServerToolWindowManager
    for (client in listOf(erin, frank)) assertEquals(setOf("Sketch"), client.protocol.toolWindowsModel.toolWindows.keys)
    // One manage coroutine runs per guest window, one for erin and one for frank.
    waitFor { managing.get() == 2 }
    val window = windows.getValue(erin.session.clientId)
    val model = erin.protocol.toolWindowsModel.toolWindows["Sketch"]!!
    assertEquals(ToolWindowAnchor.RIGHT, window.anchor)
    assertFalse(window.isVisible)
    // Window calls must run under erin's client id to reach her instance. Each show, activate and
    // hide is mirrored into the state of her model.
    ClientId.withClientId(erin.session.clientId) {
      window.show(null)
      assertEquals(BeToolWindowState.Shown, model.state.value)
      assertEquals("Sketches", window.title)
      window.activate(null, true, false)
      assertEquals(BeToolWindowState.Active, model.state.value)
      assertTrue(window.isActive)
      window.hide(null)
      assertEquals(BeToolWindowState.Hidden, model.state.value)
      assertFalse(window.isActive)
      window.show(null)
      // The second show reuses the existing content, so the factory created it only once.
      assertEquals(1, created)
    }

    // Disposing erin's session removes Sketch from her model, disposes her window and cancels her
    // manage coroutine, leaving only frank's running.
    Disposer.dispose(erinSession)
    assertFalse("Sketch" in erin.protocol.toolWindowsModel.toolWindows)
    assertTrue(window.isDisposed)
    waitFor { managing.get() == 1 }
    ClientId.withClientId(erin.session.clientId) {
      // After disposal, activating under erin's id activates nothing. The same call under frank's
      // id does activate the window and reaches his model.
      manager.activateToolWindow("Sketch", null, true)
      assertFalse(manager.isActiveToolWindow("Sketch"))
    }
    ClientId.withClientId(frank.session.clientId) {
      manager.activateToolWindow("Sketch", null, true)
      assertTrue(manager.isActiveToolWindow("Sketch"))
    }
    assertEquals(BeToolWindowState.Active, frank.protocol.toolWindowsModel.toolWindows["Sketch"]!!.state.value)
  }

  private companion object {
    const val FORCED = "rdct.toolwindow.forced.modes"
    const val INSTANCING = "rdct.terminal.per.client.projector.instancing"
  }
}
