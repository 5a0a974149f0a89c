// Stand-in for the guest's SSH agent behind the protocol: talks the SSH agent protocol to an OpenSSH agent's socket on this machine.
package com.jetbrains.rd.platform.codeWithMe.sshAgentProxy

import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel

/** The numbers of the SSH agent protocol's messages. */
enum class SSH_AGENT_COMMAND(val value: Byte) {
  SSH_AGENT_FAILURE(5),
  SSH_AGENTC_REQUEST_IDENTITIES(11),
  SSH_AGENT_IDENTITIES_ANSWER(12),
  SSH_AGENTC_SIGN_REQUEST(13),
  SSH_AGENT_SIGN_RESPONSE(14),
  SSH_AGENTC_EXTENSION(27),
}

/** The guest's agent, here the agent whose socket [agentSocket] names (by default the one of SSH_AUTH_SOCK). */
class SshAgentConnection(private val agentSocket: String? = System.getenv("SSH_AUTH_SOCK")) {
  /** The agent's keys: each a key blob and its comment. */
  fun requestIdentities(arg: RequestIdentitiesArg): List<Pair<ByteArray, ByteArray>> {
    val answer = call(SSH_AGENT_COMMAND.SSH_AGENTC_REQUEST_IDENTITIES) {}
    check(answer.readByte() == SSH_AGENT_COMMAND.SSH_AGENT_IDENTITIES_ANSWER.value) { "The agent refused to list its keys" }
    return List(answer.readInt()) { answer.readBlob() to answer.readBlob() }
  }

  fun sign(arg: SignRequestArg): SignRequestResult {
    val answer = call(SSH_AGENT_COMMAND.SSH_AGENTC_SIGN_REQUEST) {
      writeBlob(arg.publicKey)
      writeBlob(arg.data)
      writeInt(arg.flags.toInt())
    }
    return if (answer.readByte() == SSH_AGENT_COMMAND.SSH_AGENT_SIGN_RESPONSE.value) SuccessSignRequestResult(answer.readBlob())
    else FailureSignRequestResult()
  }

  private fun call(command: SSH_AGENT_COMMAND, body: DataOutputStream.() -> Unit): DataInputStream {
    val message = ByteArrayOutputStream()
    DataOutputStream(message).apply { writeByte(command.value.toInt()); body() }
    SocketChannel.open(StandardProtocolFamily.UNIX).use { channel ->
      channel.connect(UnixDomainSocketAddress.of(checkNotNull(agentSocket) { "No SSH agent is set" }))
      DataOutputStream(Channels.newOutputStream(channel)).writeBlob(message.toByteArray())
      return DataInputStream(DataInputStream(Channels.newInputStream(channel)).readBlob().inputStream())
    }
  }

  private fun DataOutputStream.writeBlob(bytes: ByteArray) {
    writeInt(bytes.size)
    write(bytes)
  }

  private fun DataInputStream.readBlob(): ByteArray = ByteArray(readInt()).also(::readFully)
}
