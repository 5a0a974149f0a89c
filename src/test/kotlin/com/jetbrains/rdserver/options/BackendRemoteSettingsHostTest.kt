/*
 * Drives the remote settings host from a controller client. Once a project is opened for that
 * client, the host publishes a settings session keyed by the project's id that lists the
 * registered configurables. Opening a configurable mirrors its Swing component as a panel to that
 * client alone, with its editor painted inside the picture. Client signals run apply, reset,
 * modified checks and search highlighting, and apply errors go to Messages. After a plug-in loads,
 * the session is replaced only once the client lets the old one be disposed. Plugins and
 * extensions must be registered before the project is opened, and construction then waits for the
 * session.
 */
package com.jetbrains.rdserver.options

import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableEP
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.RemoteSettingsSessionKey
import com.jetbrains.codeWithMe.model.remoteSettingsModel
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeLuxComponent
import com.jetbrains.rd.ide.model.lxHostModel
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.edt
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.waitFor
import guest.GuestClient
import host.loadPlugin
import host.openProjectForGuest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities

class BackendRemoteSettingsHostTest {
  /**
   * A configurable whose text field is compared against a stored value. An optional failure makes
   * apply throw before storing anything.
   */
  private class PortConfigurable(override val displayName: String, private val failure: Exception? = null) : Configurable {
    /**
     * The stored value starts at "80", so any other field text counts as modified.
     */
    var stored = "80"
    val field = JTextField()
    val label = JLabel("Port number")
    val editor = EditorImpl(Document("# ports"), null)
    override fun createComponent() = JPanel().apply { add(label); add(field); add(editor.component) }
    override val isModified get() = field.text != stored
    override fun apply() {
      failure?.let { throw it }
      stored = field.text
    }
    override fun reset() { field.text = stored }
  }

  /**
   * One disposable owns the application plugin and every extension registration; tearDown disposes
   * it, which removes them all.
   */
  private val extensions = Disposer.newDisposable()
  private val project = Project("settings-demo")
  /**
   * Only this client is a controller. The mirrored client has the default type and must not
   * receive the settings panel.
   */
  private val guest = GuestClient.connect("settings-guest", ClientType.CONTROLLER)
  private val mirrored = GuestClient.connect("mirrored-guest")
  private val port = PortConfigurable("Port")
  private val failing = PortConfigurable("Failing", ConfigurationException("Port must be a number"))
  private val sessions = guest.protocol.remoteSettingsModel.remoteSettingsSessions
  private val key = RemoteSettingsSessionKey(project.rdProjectId)

  init {
    loadPlugin(ApplicationManager.getApplication(), extensions)
    loadPlugin(guest.session)
    loadPlugin(project)
    // Port is an application configurable and failing a project one; the session is expected to
    // list them in the order port, failing.
    Configurable.APPLICATION_CONFIGURABLE.registerExtension(ConfigurableEP("port") { port }, extensions)
    Configurable.PROJECT_CONFIGURABLE.registerExtension(ConfigurableEP("failing", "build") { failing }, extensions)
  }

  /**
   * Declared after the first init block, so plugins and extensions exist when the project is
   * opened; the next init waits until the host publishes the session.
   */
  private val projectSession = openProjectForGuest(guest.session, project)

  init {
    waitFor { sessions.containsKey(key) }
  }

  @AfterEach
  fun tearDown() {
    edt { Disposer.dispose(projectSession); mirrored.lifetime.terminate() }
    Disposer.dispose(extensions)
    // Every application client session is unregistered, so the next test instance starts with
    // none.
    ClientSessionsManager.getAppSessions(ClientKind.ALL).forEach { ClientSessionsManager.unregister(it) }
  }

  /** The client opens a configurable and shows its component. */
  private fun open(session: RemoteSettingsSession, id: String) = edt {
    ConfigurableModel().also {
      session.configurablesModels[id] = it
      it.contentComponent.set(ConfigurableComponent())
    }
  }

  /**
   * Throws if the host has not filled the content or filled it with another kind of content.
   */
  private fun content(model: ConfigurableModel) = (model.contentComponent.value!!.content.value as BeControlConfigurableComponentContent).control

  @Test
  fun `the client opens a configurable, mirrored to it alone with its editor in the picture, changes it, applies, resets, asks whether it is modified and searches it`() {
    val session = sessions.getValue(key)
    assertEquals(listOf("port", "failing"), session.configurablesInfos.map { it.id })
    LuxHostService.getInstance().connect(mirrored.session, mirrored.lifetime)
    val model = open(session, "port")
    val control = content(model) as BeLuxComponent
    // The mirrored client, though connected to the window service, gets no panel for the settings
    // window.
    assertFalse(edt { mirrored.protocol.lxHostModel.panels.containsKey(control.luxId) })
    // The controller's panel has no local controls, which matches the editor not being
    // painting-suppressed.
    assertTrue(edt { guest.protocol.lxHostModel.panels.getValue(control.luxId).localComponents.isEmpty() })
    assertFalse(port.editor.isPaintingSuppressed)
    val window = edt { SwingUtilities.getWindowAncestor(port.field) as JDialog }
    // The dialog holding the component is marked with SETTINGS_HOST_WINDOW_KEY set to true.
    assertEquals(true, window.rootPane.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY))

    // Trace: 8080 differs from "80", so modified is true. Apply stores 8080. Reset brings back
    // 8080 over "1", and the check then gives false. A session-wide apply stores 9090.
    edt { port.field.text = "8080"; model.checkIsModified.fire() }
    assertTrue(model.isModified.value)
    edt { model.apply.fire() }
    assertEquals("8080", port.stored)
    edt { port.field.text = "1"; model.reset.fire(); model.checkIsModified.fire() }
    assertEquals("8080", port.field.text)
    assertEquals(false, model.isModified.value)
    edt { port.field.text = "9090"; session.apply.fire() }
    assertEquals("9090", port.stored)

    // "NUMBER" matches the label "Port number" regardless of case, and the match is shown by
    // making the label opaque. An empty filter turns it off again.
    edt { session.searchFilter.set("NUMBER") }
    assertTrue(port.label.isOpaque)
    edt { session.searchFilter.set("") }
    assertEquals(false, port.label.isOpaque)
  }

  @Test
  fun `a configuration error on apply is shown and an unknown configurable shows an error in its place`() {
    val session = sessions.getValue(key)
    open(session, "failing")
    edt { failing.field.text = "x"; session.apply.fire() }
    // The message is expected to carry both the exception's text and the configurable's display
    // name.
    assertTrue(Messages.lastMessage!!.contains("Port must be a number") && Messages.lastMessage!!.contains("Failing"))

    val missing = open(session, "no.such.page")
    // An id with no configurable gets a label naming that id in place of its component.
    assertTrue((content(missing) as BeLabel).text.value.contains("no.such.page"))
  }

  @Test
  fun `a plug-in loading replaces the session once the client lets the old one go`() {
    val old = sessions.getValue(key)
    Configurable.APPLICATION_CONFIGURABLE.registerExtension(ConfigurableEP("added") { PortConfigurable("Added") }, extensions)
    // A new extension plus a pluginLoaded event makes the host plan to replace the session.
    ApplicationManager.getApplication().messageBus.syncPublisher(DynamicPluginListener.TOPIC).pluginLoaded(object : IdeaPluginDescriptor {})
    waitFor { old.plannedToDispose.value }
    // The old session stays in the map until the client sets canBeDisposed.
    assertTrue(sessions[key] === old)

    edt { old.canBeDisposed.set(true) }
    waitFor { sessions[key] !== old }
    // The new session lists application configurables in registration order, with added after
    // port, followed by the project one.
    assertEquals(listOf("port", "added", "failing"), sessions.getValue(key).configurablesInfos.map { it.id })
  }
}
