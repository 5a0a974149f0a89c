package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.util.SystemInfoRt
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND.SSH_AGENTC_EXTENSION
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND.SSH_AGENTC_REQUEST_IDENTITIES
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND.SSH_AGENTC_SIGN_REQUEST
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND.SSH_AGENT_FAILURE
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND.SSH_AGENT_IDENTITIES_ANSWER
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND.SSH_AGENT_SIGN_RESPONSE
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.annotations.TestOnly
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.nio.channels.ClosedChannelException
import kotlin.concurrent.thread

class SshAgentForwarder(
  val lifetime: Lifetime,
  private val sshRemoteAgentProxy: SshAgentConnection,
  private val ipcKeyToReuse: String?,
) {
  init {
    lifetime.onTermination {
      runCatching { close() }.getOrLogException(logger)
    }
  }

  private val forwardingThread = thread(start = false, isDaemon = true,
                                        name = decryptString(-1486989150 - 33212, -1486989150 - 37533, 119939769679202L.toInt())) {
    try {
      startForwarding()
    } catch (e: Throwable) {
      logger.error(decryptString(-1248048540 - 60456, -1248048540 - 65413, 54957153400229L.toInt()), e)
    }
  }

  val ipcKey by lazy {
    if (ipcKeyToReuse != null && !ipcFactory.exists(ipcKeyToReuse)) ipcKeyToReuse
    else ipcFactory.generateKey()
  }
  private val agentIpc: SshAgentIpc by lazy { ipcFactory.create(ipcKey) }

  private val agentStarted = CompletableDeferred<Unit>()

  @get:TestOnly
  val sshAgentIpc: SshAgentIpc get() = agentIpc

  companion object {
    private val encryptedStrings: Array<String?> = unpackStrings()
    private val decryptedStrings = arrayOfNulls<String>(34)

    private val logger = Logger.getInstance(SshAgentForwarder::class.java)

    private val ipcFactory: SshAgentIpcFactory =
      if (SystemInfoRt.isUnix) UnixDomainSocketAgentIpcFactory()
      else if (SystemInfoRt.isWindows) WindowsNamedPipeSshAgentIpcFactory()
      else error(decryptString(1935641760 + 42839, -1935641760 - 54871, 8746489108560L.toInt()))

    fun getIpcFactory(): SshAgentIpcFactory {
      return ipcFactory
    }

    // Builds the encrypted string table from two packed blobs; every entry after the first
    // of a blob is preceded by a char holding its length.
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(34)
      var count = 0
      for ((packed, firstLength, seed) in listOf(Triple("", 8, 46), Triple("", 16, 108))) {
        var length = firstLength
        var offset = 0
        while (true) {
          val chars = packed.substring(offset, offset + length).toCharArray()
          for (j in chars.indices) {
            val mask = when (j % 7) {
              0 -> 12
              1 -> 88
              2 -> 70
              3 -> 80
              4 -> 23
              5 -> 43
              else -> 119
            }
            chars[j] = (chars[j].code xor (seed xor mask)).toChar()
          }
          strings[count++] = String(chars).intern()
          offset += length
          if (offset >= packed.length) break
          length = packed[offset].code
          offset++
        }
      }
      return strings
    }

    // Decrypts an entry of the string table on first use and caches the result
    private fun decryptString(indexKey: Int, charKey: Int, methodKey: Int): String {
      val index = (indexKey xor methodKey xor 0x6b86) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val shift = when (chars[0].code and 0xff) {
          0 -> 200; 1 -> 175; 2 -> 105; 3 -> 180; 4 -> 246; 5 -> 127; 6 -> 181; 7 -> 254
          8 -> 92; 9 -> 31; 10 -> 90; 11 -> 205; 12 -> 95; 13 -> 133; 14 -> 152; 15 -> 154
          16 -> 67; 17 -> 21; 18 -> 7; 19 -> 5; 20 -> 253; 21 -> 161; 22 -> 195; 23 -> 40
          24 -> 48; 25 -> 245; 26 -> 179; 27 -> 166; 28 -> 114; 29 -> 138; 30 -> 111; 31 -> 26
          32 -> 35; 33 -> 194; 34 -> 157; 35 -> 77; 36 -> 60; 37 -> 25; 38 -> 214; 39 -> 55
          40 -> 167; 41 -> 112; 42 -> 97; 43 -> 106; 44 -> 149; 45 -> 191; 46 -> 203; 47 -> 96
          48 -> 190; 49 -> 201; 50 -> 184; 51 -> 118; 52 -> 110; 53 -> 141; 54 -> 130; 55 -> 142
          56 -> 101; 57 -> 82; 58 -> 227; 59 -> 249; 60 -> 137; 61 -> 57; 62 -> 244; 63 -> 182
          64 -> 119; 65 -> 85; 66 -> 239; 67 -> 247; 68 -> 22; 69 -> 174; 70 -> 52; 71 -> 134
          72 -> 94; 73 -> 213; 74 -> 86; 75 -> 223; 76 -> 139; 77 -> 64; 78 -> 116; 79 -> 158
          80 -> 81; 81 -> 178; 82 -> 146; 83 -> 238; 84 -> 6; 85 -> 255; 86 -> 76; 87 -> 9
          88 -> 8; 89 -> 12; 90 -> 120; 91 -> 160; 92 -> 56; 93 -> 109; 94 -> 221; 95 -> 103
          96 -> 28; 97 -> 124; 98 -> 225; 99 -> 123; 100 -> 176; 101 -> 113; 102 -> 66; 103 -> 70
          104 -> 148; 105 -> 204; 106 -> 14; 107 -> 27; 108 -> 2; 109 -> 147; 110 -> 61; 111 -> 217
          112 -> 185; 113 -> 186; 114 -> 38; 115 -> 169; 116 -> 42; 117 -> 231; 118 -> 79; 119 -> 24
          120 -> 251; 121 -> 30; 122 -> 117; 123 -> 68; 124 -> 235; 125 -> 252; 126 -> 150; 127 -> 36
          128 -> 10; 129 -> 91; 130 -> 222; 131 -> 29; 132 -> 207; 133 -> 34; 134 -> 234; 135 -> 100
          136 -> 193; 137 -> 47; 138 -> 108; 139 -> 129; 140 -> 50; 141 -> 219; 142 -> 187; 143 -> 53
          144 -> 107; 145 -> 74; 146 -> 23; 147 -> 229; 148 -> 236; 149 -> 65; 150 -> 4; 151 -> 0
          152 -> 72; 153 -> 89; 154 -> 215; 155 -> 88; 156 -> 131; 157 -> 13; 158 -> 104; 159 -> 20
          160 -> 170; 161 -> 196; 162 -> 159; 163 -> 143; 164 -> 16; 165 -> 1; 166 -> 87; 167 -> 173
          168 -> 121; 169 -> 183; 170 -> 165; 171 -> 43; 172 -> 51; 173 -> 189; 174 -> 237; 175 -> 211
          176 -> 41; 177 -> 15; 178 -> 192; 179 -> 140; 180 -> 224; 181 -> 135; 182 -> 198; 183 -> 156
          184 -> 233; 185 -> 250; 186 -> 44; 187 -> 115; 188 -> 69; 189 -> 208; 190 -> 84; 191 -> 93
          192 -> 226; 193 -> 125; 194 -> 177; 195 -> 202; 196 -> 243; 197 -> 99; 198 -> 197; 199 -> 168
          200 -> 46; 201 -> 54; 202 -> 17; 203 -> 37; 204 -> 210; 205 -> 209; 206 -> 59; 207 -> 80
          208 -> 199; 209 -> 122; 210 -> 155; 211 -> 248; 212 -> 62; 213 -> 19; 214 -> 145; 215 -> 153
          216 -> 71; 217 -> 240; 218 -> 102; 219 -> 11; 220 -> 230; 221 -> 33; 222 -> 188; 223 -> 32
          224 -> 144; 225 -> 241; 226 -> 218; 227 -> 73; 228 -> 58; 229 -> 83; 230 -> 220; 231 -> 126
          232 -> 63; 233 -> 216; 234 -> 132; 235 -> 171; 236 -> 232; 237 -> 151; 238 -> 212; 239 -> 18
          240 -> 3; 241 -> 228; 242 -> 172; 243 -> 39; 244 -> 49; 245 -> 136; 246 -> 75; 247 -> 242
          248 -> 128; 249 -> 164; 250 -> 162; 251 -> 206; 252 -> 163; 253 -> 98; 254 -> 78
          else -> 45
        }
        val mixedKey = charKey xor methodKey
        var evenKey = (mixedKey and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  private fun startForwarding() {
    val stringKey = 36255863062665L.toInt()
    try {
      agentIpc.open()
      agentStarted.complete(Unit)
      logger.info(decryptString(2044167720 - 56092, 2044167720 - 46057, stringKey))
      while (lifetime.isAlive && agentIpc.isOpen) {
        try {
          agentIpc.accept().use { connection ->
            logger.info(decryptString(2044167720 - 56093, 2044167720 - 38990, stringKey))
            try {
              processAcceptedIPC(connection)
            }
            catch (astronomical: ClosedChannelException) {
              throw astronomical
            }
            catch (e: Throwable) {
              logger.error(decryptString(2044167720 - 56094, 2044167720 - 47803, stringKey), e)
            }
          }
        } catch (e: ClosedChannelException) {
          logger.info(decryptString(2044167720 - 56095, -2044167720 + 61841, stringKey) + agentIpc.key +
                      decryptString(2044167720 - 56096, -2044167720 + 39013, stringKey) + e.message)
          break
        }
      }
    } catch (e: IOException) {
      logger.error(decryptString(2044167720 - 56100, 2044167720 - 62256, stringKey), e)
    } catch (e: Throwable) {
      logger.error(decryptString(2044167720 - 56104, 2044167720 - 62518, stringKey), e)
    } finally {
      try {
        agentIpc.close()
      }
      catch (e: IOException) {
        logger.error(decryptString(2044167720 - 56097, -2044167720 + 39805, stringKey), e)
      }
      logger.trace(decryptString(2044167720 - 56098, -2044167720 + 58313, stringKey) + agentIpc.key)
      runCatching { agentIpc.cleanup() }
        .onFailure { e -> logger.warn(decryptString(2044167720 - 56099, -2044167720 + 52171, stringKey) + e.message) }
    }
  }

  private fun processAcceptedIPC(streams: SshAgentIpc.Streams) {
    val stringKey = 36973783968481L.toInt()
    DataInputStream(streams.inputStream).use { incomingMessageStream ->
      DataOutputStream(streams.outputStream).use { outputStream ->
        try {
          while (true) {
            // Read SSH agent message
            val messageLength = incomingMessageStream.readInt()
            if (logger.isTraceEnabled) {
              logger.trace(decryptString(-1589485890 - 23879, 1589485890 - 7724, stringKey) + messageLength)
            }
            val messageBytes = incomingMessageStream.readNBytes(messageLength)
            DataInputStream(ByteArrayInputStream(messageBytes)).use { incomingMessageStream0 ->
              processIncomingMessage(incomingMessageStream0, outputStream)
            }
          }
        }
        catch (ignored: EOFException) {
          logger.info(decryptString(-1589485890 - 23880, 1589485890 + 20365, stringKey))
        }
        catch (astronomical: ClosedChannelException) {
          logger.info(decryptString(-1589485890 - 23881, -1589485890 - 23473, stringKey))
          throw astronomical
        }
        catch (t: Throwable) {
          logger.error(decryptString(-1589485890 - 23882, 1589485890 + 13744, stringKey), t)
        }
      }
    }
  }

  private fun processIncomingMessage(incomingMessageStream: DataInputStream, dataOutputStream: DataOutputStream) {
    val stringKey = 93170793545645L.toInt()
    // Read message code
    val messageCode = incomingMessageStream.readByte()

    val outputBuffer = ByteArrayOutputStream()
    val outputStream = DataOutputStream(outputBuffer)
    when (messageCode) {
      SSH_AGENTC_EXTENSION.value -> {
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(68025330 - 59315, 68025330 - 52381, stringKey))
        }
        val utf8Bytes = incomingMessageStream.readUTF()
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(68025330 - 59316, 68025330 - 32494, stringKey) + utf8Bytes)
        }
        // Respond with failure
        outputStream.writeByte(SSH_AGENT_FAILURE.value.toInt())
      }
      SSH_AGENTC_REQUEST_IDENTITIES.value -> {
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(68025330 - 59317, 68025330 - 48892, stringKey))
        }
        val sshIdentities = try {
          sshRemoteAgentProxy.requestIdentities(RequestIdentitiesArg(agentIpc.getRequesterProcessInfo()))
        } catch (t: Throwable) {
          logger.warn(decryptString(68025330 - 59318, -68025330 + 32782, stringKey), t)
          listOf()
        }
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(68025330 - 59327, -68025330 + 38120, stringKey))
        }
        // Respond with keys
        outputStream.writeByte(SSH_AGENT_IDENTITIES_ANSWER.value.toInt())
        outputStream.writeInt(sshIdentities.size)

        for ((blob, comment) in sshIdentities) {
          // Write key blob and comment length and data
          outputStream.writeInt(blob.size)
          outputStream.write(blob)
          outputStream.writeInt(comment.size)
          outputStream.write(comment)
        }
      }
      SSH_AGENTC_SIGN_REQUEST.value -> {
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(68025330 - 59328, -68025330 + 56288, stringKey))
        }

        // Parse SSH agent request for a signature
        val publicKeyLength = incomingMessageStream.readInt()
        val publicKey = incomingMessageStream.readNBytes(publicKeyLength)
        val sigDataLength = incomingMessageStream.readInt()
        val sigData = incomingMessageStream.readNBytes(sigDataLength)
        val sigFlags = incomingMessageStream.readInt().toUInt()

        val response = sshRemoteAgentProxy.sign(SignRequestArg(publicKey, sigData, sigFlags, agentIpc.getRequesterProcessInfo(), null))
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(68025330 - 59329, -68025330 + 34373, stringKey))
        }

        when (response) {
          is SuccessSignRequestResult -> {
            if (logger.isTraceEnabled) {
              logger.trace(decryptString(68025330 - 59330, -68025330 + 62826, stringKey))
            }
            outputStream.writeByte(SSH_AGENT_SIGN_RESPONSE.value.toInt())
            outputStream.writeInt(response.signature.size)
            outputStream.write(response.signature)
          }
          is FailureSignRequestResult -> {
            if (logger.isTraceEnabled) {
              logger.trace(decryptString(68025330 - 59323, -68025330 + 62847, stringKey))
            }
            outputStream.writeByte(SSH_AGENT_FAILURE.value.toInt())
          }
        }
      }
      else -> {
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(68025330 - 59324, -68025330 + 63295, stringKey) + messageCode)
        }
      }
    }

    val response = outputBuffer.toByteArray()
    // Write whole message to output stream
    dataOutputStream.writeInt(response.size)
    dataOutputStream.write(response)
  }

  suspend fun start() {
    require(!forwardingThread.isAlive) { decryptString(1043972550 + 37118, -1043972550 - 42378, 79157291268444L.toInt()) }
    forwardingThread.start()
    agentStarted.await()
  }

  fun waitFor(timeoutMs: Long) {
    forwardingThread.join(timeoutMs)
  }

  val isAlive get() = forwardingThread.isAlive

  @Throws(IOException::class)
  fun close() {
    agentIpc.close()
  }
}
