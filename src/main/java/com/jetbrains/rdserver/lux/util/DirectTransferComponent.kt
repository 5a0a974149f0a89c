package com.jetbrains.rdserver.lux.util

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.application
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLuxComponent
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.lux.adapter.LuxWindowAdapter
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JDialog

/**
 * Shows [component] to the session's client as a control, on the UI thread: the component gets a window of its own that
 * is mirrored to the client while this lifetime lasts; what it asks its data context for comes from [dataContextComponent].
 * The window is shown and bound on the UI thread's next turn, once the caller has marked it as it needs to.
 */
fun Lifetime.createDirectTransferComponent(session: ClientAppSession, component: Component, dataContextComponent: JComponent? = null): BeControl {
  val dialog = JDialog()
  dialog.isUndecorated = true
  dialog.contentPane.add(component)
  dialog.pack()
  if (dataContextComponent != null) {
    DataManager.registerDataProvider(dialog.rootPane) { dataId ->
      DataManager.getInstance().getDataContext(dataContextComponent).getData(DataKey.create<Any>(dataId))
    }
  }
  onTermination {
    DataManager.removeDataProvider(dialog.rootPane)
    dialog.dispose()
  }
  val adapter = LuxWindowAdapter(this, dialog)
  application.invokeLater {
    if (isAlive) {
      dialog.isVisible = true
      adapter.bindTo(LuxHostConnection(session, this))
      adapter.setVisible(true)
    }
  }
  return BeLuxComponent(adapter.luxId)
}
