/*
 * A guest's user name with the id of its session.
 */
package com.jetbrains.rdserver.clients

data class ClientInfo(val userName: String, val sessionId: String)
