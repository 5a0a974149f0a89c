// Stand-in for the IDE's status bar progress panel: the client property that marks its fake balloons.
package com.intellij.openapi.wm.impl.status

object InfoAndProgressPanel {
  @JvmField val FAKE_BALLOON: Any = "FAKE_BALLOON"
}
