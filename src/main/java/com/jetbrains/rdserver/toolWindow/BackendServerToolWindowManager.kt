/*
 * Keeps a separate set of tool windows for each guest, keyed by the guest's client id and then by
 * tool window id. Calls from the IDE's own user go to the inherited manager.
 * registerGuestToolWindow builds a protocol model for a tool window, publishes it in the session's
 * toolWindows map and ties its cleanup to the session's disposal. The show, hide and activate
 * calls find the window under ClientId.current and write its new state into that model. Activation
 * timestamps from BackendToolWindowHost decide which visible window counts as active.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.ide.model.uiautomation.toolWindowsModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocol
import java.util.concurrent.ConcurrentHashMap

/**
 * The project's tool window manager: calls made for a guest (under its client id) go to that guest's tool windows,
 * whose state its client shows; calls for the IDE's own user go to the IDE's manager.
 */
class BackendServerToolWindowManager(project: Project) : ToolWindowManagerImpl(project) {
  /**
   * The outer key is the guest's client id and the inner key is the tool window id;
   * registerGuestToolWindow creates each inner map as a ConcurrentHashMap.
   */
  private val guestToolWindows = ConcurrentHashMap<ClientId, MutableMap<String, BackendToolWindow>>()

  /**
   * Looks up by ClientId.current, so callers must run under the guest's client id; returns null
   * when that client has no window with this id.
   */
  private fun guestToolWindow(id: String): BackendToolWindow? = guestToolWindows[ClientId.current]?.get(id)

  /** Gives the guest of [session] its own tool window [id] when the tool window reaches it per client; null otherwise. */
  fun registerGuestToolWindow(session: ClientProjectSession, id: String): BackendToolWindow? {
    if (BackendToolWindowModeProvider.getBackendToolWindowMode(id, session) != ToolWindowExtractorMode.PER_CLIENT) return null
    // The declaration may be absent; the defaults are then a BOTTOM anchor, canCloseContents false
    // and secondary false.
    val ep = ToolWindowEP.EP_NAME.findFirstSafe { it.id == id }
    // The position is looked up by the anchor's name, so that name must match a
    // BeToolWindowPosition constant or valueOf throws.
    val model = BeToolWindow(BeLabel().apply { text.value = id }, BeToolWindowPosition.valueOf((ep?.anchor ?: ToolWindowAnchor.BOTTOM).name),
                             ep?.canCloseContents ?: false, ep?.secondary ?: false)
    // The window starts Hidden, so the client shows nothing until showToolWindow or
    // activateToolWindow runs.
    model.state.value = BeToolWindowState.Hidden
    val toolWindows = session.appSession.protocol.toolWindowsModel.toolWindows
    val lifetime = LifetimeDefinition()
    val toolWindow = BackendToolWindow(id, session, model, ep?.factory, lifetime)
    guestToolWindows.getOrPut(session.clientId) { ConcurrentHashMap() }[id] = toolWindow
    toolWindows[id] = model
    Disposer.register(session, toolWindow.getDisposable())
    // The two-argument remove drops the map entry only while it still points to this instance, so
    // a later window registered under the same id keeps its entry.
    Disposer.register(toolWindow.getDisposable()) {
      lifetime.terminate()
      toolWindows.remove(id)
      guestToolWindows[session.clientId]?.remove(id, toolWindow)
    }
    // init runs under the guest's client id, so its calls reach this manager's guest branches.
    ClientId.withClientId(session.clientId) { toolWindow.init() }
    return toolWindow
  }

  /** The IDE's own tool window [id]. */
  fun getHostToolWindow(id: String): ToolWindow? = ClientId.withClientId(ClientId.localId) { getToolWindow(id) }

  /**
   * A window is active when it is visible and its timestamp is the largest one. For example, with
   * {A=100, B=250}, only B qualifies. The result is false when there is no remote session.
   */
  fun isActiveToolWindow(id: String): Boolean {
    val timestamps = BackendToolWindowHost.actionTimestamps() ?: return false
    return guestToolWindow(id)?.isVisible() == true && timestamps[id] != null && timestamps[id] == timestamps.values.maxOrNull()
  }

  fun showToolWindow(id: String) {
    val toolWindow = guestToolWindow(id) ?: return
    // Shown is set only for a window that isn't visible, so a visible window keeps its current
    // state; content is created either way.
    if (!toolWindow.isVisible()) setState(toolWindow, BeToolWindowState.Shown)
    toolWindow.createContentIfNeeded()
  }

  fun hideToolWindow(id: String, hideSide: Boolean) {
    val toolWindow = guestToolWindow(id) ?: return
    setState(toolWindow, BeToolWindowState.Hidden)
    // Dropping the timestamp removes the window from the comparison in isActiveToolWindow.
    BackendToolWindowHost.actionTimestamps()?.remove(id)
  }

  override fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean) {
    // Ids with no guest window fall through to the IDE's own manager.
    val toolWindow = guestToolWindow(id) ?: return super.activateToolWindow(id, runnable, autoFocusContents)
    setState(toolWindow, BeToolWindowState.Active)
    // nanoTime makes this window the latest entry, so isActiveToolWindow picks it.
    BackendToolWindowHost.actionTimestamps()?.put(id, System.nanoTime())
    toolWindow.createContentIfNeeded()
    // The runnable is queued on the UI thread, not run before this method returns.
    runnable?.let { ApplicationManager.getApplication().invokeLater(it) }
  }

  fun unregisterToolWindow(id: String) {
    val toolWindow = guestToolWindows[ClientId.current]?.remove(id) ?: return
    BackendToolWindowHost.actionTimestamps()?.remove(id)
    Disposer.dispose(toolWindow.getDisposable())
  }

  private fun setState(toolWindow: BackendToolWindow, state: BeToolWindowState) {
    // If the id's model is no longer in the protocol map, the safe calls make this a no-op.
    toolWindow.session.appSession.protocol.toolWindowsModel.toolWindows[toolWindow.id]?.state?.value = state
  }
}
