/*
 * Admits guests up to a limit after asking the IDE user, and keeps the admitted guests by session
 * id. When the limit is full or a password is required, the future completes at once. Otherwise
 * the dialog runs later on the UI thread, and the future completes with its answer.
 */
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
  // The guests let in whose handlers still live, by session.
  private val guests = ConcurrentHashMap<String, ClientInfo>()

  fun askForConfirmationIfNeeded(userName: String, clientInfo: ClientInfo, wire: H, stateFuture: CompletableFuture<ConnectionState>) {
    when {
      guests.size >= guestLimit -> stateFuture.complete(ConnectionState.GUEST_LIMIT_IS_REACHED)
      isPasswordRequired -> stateFuture.complete(ConnectionState.REQUIRES_PASSWORD)
      else -> application.invokeLater {
        val accepted = Messages.showYesNoDialog(SplitBackendBundle.message("dialog.message.guest.connects", userName),
                                                SplitBackendBundle.message("dialog.title.guest.connects"), null) == Messages.YES
        // Checked again after the answer: with limit 1, two requests can both pass the first
        // check, but only the first yes is admitted.
        val admitted = accepted && guests.size < guestLimit
        if (admitted) guests[clientInfo.sessionId] = clientInfo
        stateFuture.complete(if (admitted) ConnectionState.USER_ACCEPTED
                             else if (accepted) ConnectionState.GUEST_LIMIT_IS_REACHED else ConnectionState.USER_DECLINED)
      }
    }
  }

  fun onHandlerTerminated(handler: ConnectionRequestHandler) {
    // Identity check, so a handler that ends late does not remove a newer guest under the same
    // session id.
    if (guests[handler.sessionId] === handler.info) guests.remove(handler.sessionId)
  }
}
