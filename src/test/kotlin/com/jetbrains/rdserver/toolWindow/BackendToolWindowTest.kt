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
import guest.GuestClient
import host.loadPlugin
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JLabel

class BackendToolWindowTest {
  private val project = Project("demo").apply { loadPlugin(this) }
  private val disposable = Disposer.newDisposable()
  private val controller = GuestClient.connect("carol", ClientType.CONTROLLER)
  private val guest = GuestClient.connect("dave", ClientType.GUEST).also { loadPlugin(it.session) }
  private val controllerSession = ClientSessionsManager.openProject(controller.session, project)
  private val guestSession = ClientSessionsManager.openProject(guest.session, project)

  @AfterEach
  fun tearDown() {
    Disposer.dispose(disposable)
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
    System.setProperty(INSTANCING, "true")
    assertEquals(PROJECTOR_INSTANCING, controllerMode("Terminal"))
    assertEquals(UNSUPPORTED, guestMode("Terminal"))
    assertEquals(MIRROR, guestMode("Bookmarks"))
    assertEquals(DISABLE, BackendToolWindowModeProvider.getBackendToolWindowMode(null, guestSession))
    assertTrue(BackendToolWindowModeProvider.isSafeToolWindow("Project"))
    assertFalse(BackendToolWindowModeProvider.isSafeToolWindow("Terminal"))
    assertTrue(BackendToolWindowModeProvider.getSupportedToolWindowsList().isNotEmpty())
  }

  @Test
  fun `a forced mode wins, a bad one is ignored, and an unsupported one is disabled for a controller`() {
    System.setProperty(FORCED, "Bookmarks = FALLBACK;Find=NONSENSE;broken;Terminal=UNSUPPORTED")
    assertEquals(FALLBACK, guestMode("Bookmarks"))
    assertEquals(MIRROR, guestMode("Find"))
    assertEquals(DISABLE, controllerMode("Terminal"))
    assertEquals(UNSUPPORTED, guestMode("Terminal"))
  }

  @Test
  fun `an extractor extension chooses the mode`() {
    ToolWindowExtractorEP.EP_NAME.registerExtension(ToolWindowExtractorEP("Project", FALLBACK), disposable)
    assertEquals(FALLBACK, guestMode("Project"))
  }

  @Test
  fun `a guest's tool window is shown, activated, hidden and removed through the manager, its content created once`() {
    var created = 0
    val factory = object : ViewModelToolWindowFactory {
      override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        created++
        toolWindow.contentManager.addContent(Content(JLabel("sketch"), "Sketches"))
      }
    }
    ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP("Sketch", factory, ToolWindowAnchor.RIGHT), disposable)
    val manager = ToolWindowManager.getInstance(project) as BackendServerToolWindowManager
    assertNull(manager.registerGuestToolWindow(guestSession, "Bookmarks"))
    val window = manager.registerGuestToolWindow(guestSession, "Sketch")!!
    val model = guest.protocol.toolWindowsModel.toolWindows["Sketch"]!!
    assertEquals(ToolWindowAnchor.RIGHT, window.anchor)
    assertFalse(window.isVisible)
    ClientId.withClientId(guest.session.clientId) {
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
      assertEquals(1, created)
      window.remove()
    }
    assertFalse("Sketch" in guest.protocol.toolWindowsModel.toolWindows)
    assertTrue(window.isDisposed)
  }

  private companion object {
    const val FORCED = "rdct.toolwindow.forced.modes"
    const val INSTANCING = "rdct.terminal.per.client.projector.instancing"
  }
}
