package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdserver.SplitBackendBundle

internal val LOG: Logger = Logger.getInstance("#com.jetbrains.rdserver.fileEditors")

/** Tells the guest of [session] that [file] cannot be opened, and why. */
fun showUnableToOpenFileNotification(
  session: ClientProjectSession,
  file: VirtualFile,
  message: String = SplitBackendBundle.message("notification.content.cannot.open.file"),
) {
  ClientId.withClientId(session.clientId) {
    Notification("Guest file editors", SplitBackendBundle.message("notification.title.cannot.open.file", file.name), message,
                 NotificationType.WARNING).notify(session.project)
  }
}

/** Runs [action] as one command when [condition] holds, else as it is. */
fun executeAsCommandIf(condition: Boolean, action: () -> Unit) {
  if (condition) CommandProcessor.getInstance().executeCommand(null, action, null, null) else action()
}
