package com.jetbrains.rdserver.sshAgentProxy

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** The local endpoint where SSH clients reach the forwarded agent: a Unix domain socket or a Windows named pipe. */
interface SshAgentIpc {
  /** The endpoint's path or pipe name, as SSH_AUTH_SOCK names it. */
  val key: String
  val isOpen: Boolean

  @Throws(IOException::class)
  fun open()

  /** Waits for the next client; throws a ClosedChannelException once the endpoint is closed. */
  @Throws(IOException::class)
  fun accept(): Streams

  /** What the endpoint tells of the process of the client being served, if anything. */
  fun getRequesterProcessInfo(): String?

  @Throws(IOException::class)
  fun close()

  /** Removes what the endpoint leaves behind once closed. */
  fun cleanup()

  class Streams(val inputStream: InputStream, val outputStream: OutputStream, private val onClose: () -> Unit) : Closeable {
    override fun close() = onClose()
  }
}

interface SshAgentIpcFactory {
  fun exists(key: String): Boolean
  fun generateKey(): String
  fun create(key: String): SshAgentIpc
}
