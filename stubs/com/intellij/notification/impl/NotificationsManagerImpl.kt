// Stand-in for the IDE's notification manager: the client property that marks notification balloons.
package com.intellij.notification.impl

object NotificationsManagerImpl {
  @JvmField val NOTIFICATION_BALLOON_FLAG: Any = "NOTIFICATION_BALLOON_FLAG"
}
