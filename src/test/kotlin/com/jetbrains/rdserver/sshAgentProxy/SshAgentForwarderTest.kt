/*
 * Starts an SshAgentForwarder on a Unix domain socket and checks it from outside the process. Real
 * ssh-add and ssh-keygen processes reach it through SSH_AUTH_SOCK, and raw clients speak the
 * agent's length-prefixed framing directly. Every forwarder is tied to the shared lifetime, which
 * tearDown terminates, so each test's sockets end with the test. The ipcKey a forwarder reports is
 * the socket path that clients connect to.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path

class SshAgentForwarderTest {
  /**
   * JUnit gives each test a fresh directory. It holds the agent socket and the key files, and it
   * is the working directory of every process run.
   */
  @TempDir
  lateinit var dir: Path
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun tearDown() = lifetime.terminate()

  /**
   * start runs inside runBlocking, so the socket is open before the forwarder is returned. A null
   * agentSocket gives a connection with no agent path.
   */
  private fun startForwarder(agentSocket: Path? = null, ipcKeyToReuse: String? = null) =
    SshAgentForwarder(lifetime, SshAgentConnection(agentSocket?.toString()), ipcKeyToReuse).also { runBlocking { it.start() } }

  /**
   * Stderr is merged into the output, so a nonzero exit reports the whole text in the assertion
   * message. The output is read to the end before waitFor, so a chatty process can't block on a
   * full pipe.
   */
  private fun run(socket: String, vararg command: String, input: Path? = null): String {
    val builder = ProcessBuilder(*command).directory(dir.toFile()).redirectErrorStream(true)
    builder.environment()["SSH_AUTH_SOCK"] = socket
    input?.let { builder.redirectInput(it.toFile()) }
    val process = builder.start()
    val output = process.inputStream.readAllBytes().decodeToString()
    assertEquals(0, process.waitFor(), "${command.joinToString(" ")}: $output")
    return output
  }

  private fun client(socket: String, talk: (DataOutputStream, DataInputStream) -> Unit) =
    SocketChannel.open(UnixDomainSocketAddress.of(socket)).use {
      talk(DataOutputStream(Channels.newOutputStream(it)), DataInputStream(Channels.newInputStream(it)))
    }

  /**
   * Frames a message as a four-byte big-endian length followed by the body. For example,
   * byteArrayOf(99) goes out as 00 00 00 01 63.
   */
  private fun DataOutputStream.send(message: ByteArray) {
    writeInt(message.size)
    write(message)
  }

  /**
   * Reads one frame back: the length, then exactly that many bytes, throwing EOFException if the
   * stream ends first.
   */
  private fun DataInputStream.receive(): ByteArray = ByteArray(readInt()).also(::readFully)

  @Test
  fun `ssh-add and ssh-keygen use a key of the guest's agent`() {
    val agentSocket = dir.resolve("agent.sock")
    val agent = ProcessBuilder("ssh-agent", "-D", "-a", agentSocket.toString()).start()
    try {
      // Waits up to 250 × 20 ms = 5 s for ssh-agent to create its socket. If it never shows up,
      // the ssh-add below fails its exit-code assertion.
      repeat(250) { if (!Files.exists(agentSocket)) Thread.sleep(20) }
      run(agentSocket.toString(), "ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", "key")
      run(agentSocket.toString(), "ssh-add", "key")
      // The key now sits in the guest's agent. The forwarder is pointed at that agent, and every
      // later command goes through the forwarder's socket instead.
      val socket = startForwarder(agentSocket).ipcKey

      // ssh-keygen -l prints the bits, fingerprint and comment separated by spaces, so index 1 is
      // the fingerprint that ssh-add -l must list.
      val fingerprint = run(socket, "ssh-keygen", "-lf", "key.pub").split(" ")[1]
      assertTrue(run(socket, "ssh-add", "-l").contains(fingerprint))
      Files.writeString(dir.resolve("data"), "signed through the forwarder")
      Files.writeString(dir.resolve("signers"), "tester " + Files.readString(dir.resolve("key.pub")))
      // Given only key.pub, ssh-keygen -Y sign has the agent make the signature and writes
      // data.sig. The verify step then checks it against the signers file, reading the signed data
      // from stdin.
      run(socket, "ssh-keygen", "-Y", "sign", "-f", "key.pub", "-n", "file", "data")
      run(socket, "ssh-keygen", "-Y", "verify", "-f", "signers", "-I", "tester", "-n", "file", "-s", "data.sig",
          input = dir.resolve("data"))
    }
    finally {
      agent.destroy()
    }
  }

  @Test
  fun `an extension and an unknown message are refused`() {
    client(startForwarder().ipcKey) { output, input ->
      output.send(byteArrayOf(27, 0, 0, 0, 5) + "query".toByteArray())
      assertArrayEquals(byteArrayOf(5), input.receive())
      output.send(byteArrayOf(99))
      assertArrayEquals(byteArrayOf(5), input.receive())
    }
  }

  @Test
  fun `a client that leaves in the middle of a message does not stop the forwarder`() {
    val socket = startForwarder(dir.resolve("no-agent.sock")).ipcKey
    client(socket) { output, _ ->
      output.writeInt(100)
      output.write(byteArrayOf(13, 0, 0))
    }
    // the guest's agent can't be reached: no identities
    client(socket) { output, input ->
      output.send(byteArrayOf(11))
      assertArrayEquals(byteArrayOf(12, 0, 0, 0, 0), input.receive())
    }
  }

  @Test
  fun `ending the lifetime closes and removes the socket`() {
    // reused.sock doesn't exist yet, so the forwarder binds exactly this path.
    val key = dir.resolve("reused.sock").toString()
    val forwarder = startForwarder(ipcKeyToReuse = key)
    assertEquals(key, forwarder.ipcKey)
    client(key) { output, input ->
      output.send(byteArrayOf(99))
      input.receive()
      // Terminating the lifetime while a client is connected must close that connection, which
      // shows up as end of stream on the next read.
      lifetime.terminate()
      assertEquals(-1, input.read())
    }
    // Waits up to 5000 ms for the forwarder to stop, then checks that the socket file was deleted.
    forwarder.waitFor(5000)
    assertFalse(forwarder.isAlive)
    assertFalse(Files.exists(Path.of(key)))
  }

  @Test
  fun `a socket that can't be opened fails the start`() {
    val forwarder = SshAgentForwarder(lifetime, SshAgentConnection(null), dir.resolve("missing/agent.sock").toString())
    // The parent directory doesn't exist, so binding fails with IOException. withTimeout turns a
    // hang into a timeout, which isn't an IOException and so fails the assertion.
    assertThrows<IOException> { runBlocking { withTimeout(5000) { forwarder.start() } } }
  }

  @Test
  fun `starting twice is refused and a taken key is not reused`() {
    val forwarder = startForwarder()
    // A second start on the same forwarder throws IllegalArgumentException. A new forwarder asked
    // to reuse a path that a live forwarder still holds gets another path.
    assertThrows<IllegalArgumentException> { runBlocking { forwarder.start() } }
    assertNotEquals(forwarder.ipcKey, startForwarder(ipcKeyToReuse = forwarder.ipcKey).ipcKey)
  }
}
