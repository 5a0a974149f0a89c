// Stand-in for the IDE's notifications: a notification is published to the project's topic, in the context of the client it is for.
package com.intellij.notification

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  fun notify(project: Project) = project.messageBus.syncPublisher(Notifications.TOPIC).notify(this)
}

fun interface Notifications {
  fun notify(notification: Notification)

  companion object {
    @JvmField val TOPIC = Topic("notifications", Notifications::class.java)
  }
}
