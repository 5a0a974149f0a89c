/*
 * Walks an adapter's window depth first. The first binder that accepts a Swing component replaces
 * that component's subtree with a client-side control. The control is placed at the host
 * component's bounds in window coordinates.
 */
package com.jetbrains.rdserver.lux.local

import com.jetbrains.rd.ide.model.LxRectangle
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder.AcceptBehavior
import java.awt.Component
import java.awt.Container
import javax.swing.JComponent
import javax.swing.SwingUtilities

object LuxBackendLocalBindingManager {
  private val binders: List<LuxBackendLocalBinder> = listOf(LuxBackendLocalBeControlBinder())

  /** Binds the components of the adapter's window that a binder accepts, while [lifetime] lasts. */
  fun bindLocalComponentsIfNeeded(lifetime: Lifetime, adapter: LuxComponentAdapter) {
    bindTree(lifetime, adapter.window, adapter)
  }

  private fun bindTree(lifetime: Lifetime, component: Component, adapter: LuxComponentAdapter) {
    if (component is JComponent) {
      // Only ACCEPT_SKIP_SUBTREE selects a binder; DO_NOT_ACCEPT passes the component on to the
      // next binder.
      val binder = binders.firstOrNull { it.accept(component, adapter) == AcceptBehavior.ACCEPT_SKIP_SUBTREE }
      if (binder != null) {
        // A binder that accepts but binds nothing ends the walk for this subtree, leaving it
        // unbound.
        val info = binder.bind(lifetime, component, adapter) ?: return
        adapter.addLocalComponent(lifetime, info.localComponent)
        val host = info.hostComponent
        // The host's origin, relative to the window through all its ancestors: a host at (10, 20)
        // in a panel at (5, 5) in the window lands at (15, 25).
        val location = SwingUtilities.convertPoint(host, 0, 0, adapter.window)
        info.localComponent.bounds.set(LxRectangle(location.x, location.y, host.width, host.height))
        // The children of a bound component are never walked.
        return
      }
    }
    (component as? Container)?.components?.forEach { bindTree(lifetime, it, adapter) }
  }
}
