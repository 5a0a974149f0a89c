/*
 * Serves the agent endpoint as a Unix domain socket file in the temp directory. The factory names
 * and checks socket paths. Each endpoint binds its server channel in open, which must come before
 * accept. It hands each accepted connection out as streams and deletes the file in cleanup.
 */
package com.jetbrains.rdserver.sshAgentProxy

import jdk.net.ExtendedSocketOptions
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

class UnixDomainSocketAgentIpcFactory : SshAgentIpcFactory {
  override fun exists(key: String): Boolean = Files.exists(Path.of(key))

  override fun generateKey(): String =
    Path.of(System.getProperty("java.io.tmpdir"), "ssh-agent-${UUID.randomUUID()}.sock").toString()

  override fun create(key: String): SshAgentIpc = UnixDomainSocketAgentIpc(key)
}

private class UnixDomainSocketAgentIpc(override val key: String) : SshAgentIpc {
  /**
   * Opened at construction but bound only by open.
   */
  private val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
  @Volatile private var client: SocketChannel? = null

  override val isOpen: Boolean get() = server.isOpen

  override fun open() {
    server.bind(UnixDomainSocketAddress.of(key))
  }

  override fun accept(): SshAgentIpc.Streams {
    val channel = server.accept()
    // Checked under the same lock as close, so close either sees this connection or this check
    // sees the server closed.
    synchronized(this) {
      if (!server.isOpen) channel.close()
      // Only the latest connection is kept; getRequesterProcessInfo and close use it.
      client = channel
    }
    return SshAgentIpc.Streams(Channels.newInputStream(channel), Channels.newOutputStream(channel), channel::close)
  }

  // A Unix domain socket tells the user of its peer, not its process
  override fun getRequesterProcessInfo(): String? = client?.getOption(ExtendedSocketOptions.SO_PEERCRED)?.user()?.name

  @Synchronized
  override fun close() {
    server.close()
    client?.close()
  }

  override fun cleanup() {
    // The socket file outlives the closed channel, so it is deleted here; a missing file is no
    // error.
    Files.deleteIfExists(Path.of(key))
  }
}
