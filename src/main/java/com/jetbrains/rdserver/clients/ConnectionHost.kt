package com.jetbrains.rdserver.clients

import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.V.H
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.connections.ConnectionRequestHandler
import com.jetbrains.rdserver.connections.ConnectionState
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/** Lets guests in: at most [guestLimit] at a time, none while a password is required, and each only if the IDE user agrees. */
class ConnectionHost(private val guestLimit: Int, private val isPasswordRequired: Boolean = false) {
  // The sessions of the guests let in whose handlers still live.
  private val guests = ConcurrentHashMap.newKeySet<String>()

  fun askForConfirmationIfNeeded(userName: String, clientInfo: ClientInfo, wire: H, stateFuture: CompletableFuture<ConnectionState>) {
    when {
      guests.size >= guestLimit -> stateFuture.complete(ConnectionState.GUEST_LIMIT_IS_REACHED)
      isPasswordRequired -> stateFuture.complete(ConnectionState.REQUIRES_PASSWORD)
      else -> application.invokeLater {
        val accepted = Messages.showYesNoDialog(SplitBackendBundle.message("dialog.message.guest.connects", userName),
                                                SplitBackendBundle.message("dialog.title.guest.connects"), null) == Messages.YES
        if (accepted) guests.add(clientInfo.sessionId)
        stateFuture.complete(if (accepted) ConnectionState.USER_ACCEPTED else ConnectionState.USER_DECLINED)
      }
    }
  }

  fun onHandlerTerminated(handler: ConnectionRequestHandler) {
    guests.remove(handler.sessionId)
  }
}
