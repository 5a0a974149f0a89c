/*
 * Runs a local SSH agent endpoint, a Unix domain socket or a Windows named pipe, on a daemon
 * thread and forwards each agent request to a remote SshAgentConnection, writing the
 * agent-protocol reply back to the local client. start() launches the thread and suspends until
 * the endpoint has opened or failed to open. startForwarding accepts clients one at a time,
 * processAcceptedIPC splits each connection into length-prefixed messages, and
 * processIncomingMessage decodes one message and builds its reply. Lifetime termination and
 * close() both close the shared agentIpc, which ends the accept loop through
 * ClosedChannelException; log texts come from an encoded string table that decryptString decodes
 * lazily.
 */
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

/**
 * Owns one IPC endpoint; a key passed as ipcKeyToReuse is used only while no endpoint with that
 * key exists, otherwise a fresh key is generated.
 */
class SshAgentForwarder(
  val lifetime: Lifetime,
  private val sshRemoteAgentProxy: SshAgentConnection,
  private val ipcKeyToReuse: String?,
) {
  init {
    // Closing the endpoint on termination is what stops a forwarding thread blocked in accept;
    // runCatching keeps a close failure inside the termination callback, where it is only logged.
    lifetime.onTermination {
      runCatching { close() }.getOrLogException(logger)
    }
  }

  /**
   * Created unstarted so that start() decides when forwarding begins, and as a daemon so it never
   * keeps the JVM running; the catch-all logs anything that escapes startForwarding instead of
   * leaving it to the thread's default handler.
   */
  private val forwardingThread = thread(start = false, isDaemon = true,
                                        name = decryptString(-1486989150 - 33212, -1486989150 - 37533, 119939769679202L.toInt())) {
    try {
      startForwarding()
    } catch (e: Throwable) {
      logger.error(decryptString(-1248048540 - 60456, -1248048540 - 65413, 54957153400229L.toInt()), e)
    }
  }

  /**
   * Fixed at first read and used by agentIpc; for example, if the requested key still exists, the
   * factory's newly generated key is used instead.
   */
  val ipcKey by lazy {
    if (ipcKeyToReuse != null && !ipcFactory.exists(ipcKeyToReuse)) ipcKeyToReuse
    else ipcFactory.generateKey()
  }
  /**
   * Created on first access, normally by open() on the forwarding thread, and shared with close()
   * and the message handlers.
   */
  private val agentIpc: SshAgentIpc by lazy { ipcFactory.create(ipcKey) }

  /**
   * Released either by a successful open() or exceptionally by a failure, so start() never waits
   * on an endpoint that could not open.
   */
  private val agentStarted = CompletableDeferred<Unit>()

  @get:TestOnly
  val sshAgentIpc: SshAgentIpc get() = agentIpc

  companion object {
    /**
     * Declared before ipcFactory because companion properties initialize in order and ipcFactory's
     * error branch already calls decryptString.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Cache with one slot per table entry, filled on first use of that entry.
     */
    private val decryptedStrings = arrayOfNulls<String>(34)

    private val logger = Logger.getInstance(SshAgentForwarder::class.java)

    /**
     * The platform is chosen once when the class loads; on a system that is neither Unix nor
     * Windows, error() throws and class initialization fails.
     */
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
      // Each triple holds a packed blob, the length of its first entry and a seed that is combined
      // into the XOR key of every char in that blob.
      for ((packed, firstLength, seed) in listOf(Triple("\u0022vh~9\u0005Y\u0022", 8, 46), Triple("`4*<{G\u001b`4*<{G\u001b`4\u0013!As\u008bp\u00f2R3\u00a0\u00c32\u000d^ \u001e\u00b8\u00cc\u00f4=\u001b\u00c1)o\u0086\u00f3S\u0022\u0007\u00aeE\u00f3\u00ddf:\u0019\u00fb,\u009c!\u00ba\u001f\u008f\u00c8_\u009a\u008c\u000d \u00de\u008e\u00f7\u0001\u00bf]\u0098\u00bd\u00ad\u0018EP\u0098\u0009\u00eao[\u0014}\u00a7f\u00ff\u0002\u0092\u009b\u0080u\u00a4\u009b\u00a5\u00c0\u0024))c\u00e4\u00f7\u0083\u00bb\u00edc\u00a1\u0090|z^d\u00a4\u00a7\u0008sC\u00e4q\u00e4\u000e\u00cbbg\u00cf\u00b0\u0094\u00fc7\u00bc\u00936\u00ea\u0088\u00ca\u008a\u0085\u00faZ\u000e\u00ff\u00f0\u00a8\u00bd\u000b4=\u00ebM\u00d8\u00a0Q\u00f7\u0024\u000d<\u00d9\u00e4k\u00cf\u00d3\u00c5\u0092}\u0093l\u00bf\u0085!\u0084\u00ceQB5\u000d;\u00b5{J4?&\u0001\u00abJ\u00ee\u00bf|ra\u00b1\u000a\u0009\u00db\u005c\u0093\u001aG\u0097}<\u00b2\u001a\u00e7a\u0094\u0016\u000b&\u00d8o\u00cf5\u0017c\u000fo\u0018\u00a3\u0005\u008d\u00b6\u0094\u001f\u0099\u0007ayh\u0022M\u0093h\u00e9\u0012x\u00df\u001b\u00e7\u009f\u00a7\u0085^D\u00e4\u00b2l\u00b8H\u00fa\u000a\u00a6\u000f\u00d2\u0018L&@\u00cf\u00ec\u00ab\u0004+K!\u0006\u000b\u00c91\u00c4\u00b0W\u00cd\u00f3=\u0091\u00d3\u0096\u00fe-\u00f9\u009a\u00a5.\u005cT\u00be^m:Kr@-v\u00d6\u00f2\u00c7\u0001`\u0001`\u0001`(ih\u0091l\u00b5_\u00df\u00de\u00c6c\u008b\u00df\u00e74'\u009f`\u001cx'\u008b\u001bW\u005cp\u00f6\u00e6O\u00e9=\u0087V\u0016\u00ff\u00eb\u009c\u0003\u00e0\u005c\u0001\u0019a`\u0009z}du'z\u0024\u00b4\u0009\u00ec)oZ`Ts\u00c5\u00b4\u00e7\u0022\u001a\u00bb\u001d\u00f0HI\u00aa7\u00d6\u00ba\u00b7\u00bdS\u0094\u001c4s\u0024\u0084!\u00b4W\u00cd\u00b9C\u0001\u00a2\u005c\u00aa\u00f6K\u00c8+\u00af~\u00a2lJ\u000e\u0015\u00acH0\u0000L\u00e3\u0087\u00bc\u00ef\u00d1\u00d5\u00e3\u0003\u00e1w'8W\u0018\u00eb\u00cd\u00b4\u0081\u000f\u00df\u0009\u0018\u00d6a\u0089\u0024\u00c3\u00dc<\u00c5\u00b2\u0024v\u00ac\u000f\u000e\u00fe\u0084B\u0084Tl\u00c2\u00e5\u0089\u0097^\u00d9W\u00bc\u009a V\u0095\u00bd\u00d7%!\u00d9\u00d3\u0024l\u0011\u008d`\u000bP\u0011\u001d+ 8\u0012_=\u00be\u00f3i\u00d1\u00ddi\u00bd\u0005\u0082\u00e5\u00e2\u00bc\u00a8%K\u008e\u00ef\u00b6\u000aT\u00bbVB\u000bh\u00ea\u00b2\u00f5\u00fc\u00c4!bY\u00d2\u0012!\u00a3()\u0013}\u001d\u00fa\u00f7\u00e1Q\u0082+\u00d1\u005c\u000e\u00e6O\u00db\u00ea'b\u00b4\u00b9\u00e5\u00cd\u00a3\u00ff\u00bd\u00bdn\u00bc\u00e8\u009e3%\u0018e\u0098\u00b3V\u00eb\u00dea'f\u009bA\u00bb\u009a\u0088\u00c8\u0096\u00b4R\u00c3D\u0092df\u009f\u0093\u00b0\u0013:\u00128-eehdn\u0098\u00a2=\u0088\u0092|\u00fd\u00d6\u00fdY\u00e3F\u0096\u0012\u00db%\u000a\u00b3\u00b50\u00e1\u000d\u0089\u00c7\u00aa@(\u00b6\u0003\u00ac\u00d9\u0018\u0017t\u00f2\u00d3H\u0022v\u0011\u009a\u009c\u00fc-\u009f(\u00fd\u00a7C\u0003\u0093\u0013\u000e,\u00e1o\u001dW<\u0017\u009fR\u007f\u00a1\u0022\u00cd3\u00ed\u00f0\u00c0P\u0019\u00bek )\u00ee\u00fa\u0084I\u00f9*s\u0095\u00eb\u00fc\u0015eV\u00dd\u00ddO\u00fd\u00be\u00b4\u007f\u00fc\u00ca\u00e4#\u00a5\u0096\u00c9\u001eT\u00c5\u00c2r\u0016\u00fb\u007f\u000e\u00f85Y\u00f1 \u0083&\u00f4\u00b7\u0024\u00a8\u00a7\u0087\u0097\u0089\u00ed\u00c0Z.\u0016Jy\u00fbX(\u001f\u009d\u00d2*=L#5j\u0006\u00b1L\u00c7\u00dc\u00df=\u009a&\u00af6\u00a2eJ/\u0015\u0088H\u00b4/\u00e3\u00fd\u00fdj\u0003B\u0083\u00ecY\u00bc\u00f4\u00a4\u00c4f\u0099\u0088\u001a4 h\u009bc\u00cf\u0090H\u001c\u00b1\u001b\u0007^\u00b7h\u00e8\u008eA\u00bc\u00c22~3\u00d7\u00e7/@\u00ea\u00e7\u00e5\u001fK\u0086{5\u00f4\u00b9\u00db\u0001`0\u00eb#*\u00c7[{7\u0002\u000c\u00e5\u00a7\u00c9\u00ec\u00b8H\u00ab\u0006\u009ax\u00b0\u00f8|\u001f\u00cd*\u00ccROK\u00ef\u0022\u00eckQ\u00ef\u00fb4\u00b0\u00bbb\u0015\u00eff9\u00fc\u00f9\u00f3\u0088", 16, 108))) {
        var length = firstLength
        var offset = 0
        while (true) {
          // Each entry's chars are XORed with the seed combined with a mask that cycles over seven
          // values by position, restarting at position 0 for every entry.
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
          // After an entry, the next char gives the following entry's length and is skipped;
          // reaching the blob's end stops the loop, and all entries together must fit the 34
          // slots.
          if (offset >= packed.length) break
          length = packed[offset].code
          offset++
        }
      }
      return strings
    }

    // Decrypts an entry of the string table on first use and caches the result
    private fun decryptString(indexKey: Int, charKey: Int, methodKey: Int): String {
      // Only the XOR of the two keys and the constant matters, masked to 16 bits, so callers pass
      // arithmetic expressions whose combined value must select a slot below 34.
      val index = (indexKey xor methodKey xor 0x6b86) and 0xffff
      // The check is unsynchronized, but decoding is deterministic, so two threads decoding one
      // entry at once only repeat work and store equal strings.
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the entry's first char selects a shift from a 256-entry table, with 255
        // falling to the default branch.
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
        // Two 8-bit starting keys come from the low byte and the second byte of charKey xor
        // methodKey, each minus the shift and wrapped into 0..255; for example, a low byte of 10
        // with a shift of 30 gives -20, then 236.
        val mixedKey = charKey xor methodKey
        var evenKey = (mixedKey and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        // Even and odd positions use separate key streams; after each char its key is rotated
        // right by 3 within 8 bits and XORed with the decoded char, so every char depends on the
        // earlier ones of the same parity.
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

  /**
   * Runs on the forwarding thread; stringKey is the shared methodKey for every log text in this
   * method.
   */
  private fun startForwarding() {
    val stringKey = 36255863062665L.toInt()
    try {
      // An open failure falls through to the outer catches, which complete agentStarted
      // exceptionally so that start() throws instead of waiting.
      agentIpc.open()
      agentStarted.complete(Unit)
      logger.info(decryptString(2044167720 - 56092, 2044167720 - 46057, stringKey))
      // Both conditions are checked before each accept, and clients are served one at a time, so a
      // second client waits until the current connection finishes.
      while (lifetime.isAlive && agentIpc.isOpen) {
        try {
          // use closes each connection after processing, even when processing throws.
          agentIpc.accept().use { connection ->
            logger.info(decryptString(2044167720 - 56093, 2044167720 - 38990, stringKey))
            try {
              processAcceptedIPC(connection)
            }
            catch (e: ClosedChannelException) {
              // A closed channel means the endpoint itself is gone, so it is rethrown to leave the
              // loop; any other failure affects only this connection and accepting continues.
              throw e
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
      // If open() had already succeeded, agentStarted is already complete and this call has no
      // effect; only the log text differs from the general Throwable branch.
      agentStarted.completeExceptionally(e)
      logger.error(decryptString(2044167720 - 56100, 2044167720 - 62256, stringKey), e)
    } catch (e: Throwable) {
      agentStarted.completeExceptionally(e)
      logger.error(decryptString(2044167720 - 56104, 2044167720 - 62518, stringKey), e)
    } finally {
      // Runs on every exit path, including after close() or lifetime termination has already
      // closed the endpoint; a cleanup failure is only warned about so it cannot mask the original
      // error.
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

  /**
   * Each message is a 4-byte big-endian length followed by that many body bytes, for example 00 00
   * 00 05 and then five bytes, and one connection may carry any number of messages.
   */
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
            // Each body is parsed from its own buffer, so a handler that reads less than the whole
            // body cannot shift the position of the next message.
            val messageBytes = incomingMessageStream.readNBytes(messageLength)
            DataInputStream(ByteArrayInputStream(messageBytes)).use { messageStream ->
              processIncomingMessage(messageStream, outputStream)
            }
          }
        }
        catch (ignored: EOFException) {
          // The client closing the stream between messages is the normal end of a connection, so
          // it is logged only at info level.
          logger.info(decryptString(-1589485890 - 23880, 1589485890 + 20365, stringKey))
        }
        catch (e: ClosedChannelException) {
          logger.info(decryptString(-1589485890 - 23881, -1589485890 - 23473, stringKey))
          // Rethrown so that startForwarding sees the endpoint was closed and stops accepting.
          throw e
        }
        catch (t: Throwable) {
          // Any other failure, including one from the remote sign call, ends this connection
          // without a reply, but the accept loop keeps running.
          logger.error(decryptString(-1589485890 - 23882, 1589485890 + 13744, stringKey), t)
        }
      }
    }
  }

  /**
   * The reply is built in a buffer first because its length prefix must be written before the
   * body.
   */
  private fun processIncomingMessage(incomingMessageStream: DataInputStream, dataOutputStream: DataOutputStream) {
    val stringKey = 93170793545645L.toInt()
    // Read message code
    val messageCode = incomingMessageStream.readByte()

    val outputBuffer = ByteArrayOutputStream()
    val outputStream = DataOutputStream(outputBuffer)
    when (messageCode) {
      // Only the extension name is read, with readUTF's 2-byte length prefix; every extension is
      // answered with failure.
      SSH_AGENTC_EXTENSION.value -> {
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(68025330 - 59315, 68025330 - 52381, stringKey))
        }
        val extensionName = incomingMessageStream.readUTF()
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(68025330 - 59316, 68025330 - 32494, stringKey) + extensionName)
        }
        // Respond with failure
        outputStream.writeByte(SSH_AGENT_FAILURE.value.toInt())
      }
      SSH_AGENTC_REQUEST_IDENTITIES.value -> {
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(68025330 - 59317, 68025330 - 48892, stringKey))
        }
        // A failing remote call is turned into an empty list, so the client receives an identities
        // answer with a count of 0 rather than a failure reply.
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
        // Body layout: the code byte, then a uint32 count, then each key blob and comment as a
        // uint32 length followed by its bytes; for example, one key with a 51-byte blob and a
        // 9-byte comment gives 1+4+4+51+4+9 = 73 bytes.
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
        // toUInt keeps the flag bits as read, so a value with the high bit set stays a positive
        // unsigned number.
        val sigFlags = incomingMessageStream.readInt().toUInt()

        // Unlike the identities request, exceptions here are not caught in this method and reach
        // processAcceptedIPC, which drops the connection.
        val response = sshRemoteAgentProxy.sign(SignRequestArg(publicKey, sigData, sigFlags, agentIpc.getRequesterProcessInfo(), null))
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(68025330 - 59329, -68025330 + 34373, stringKey))
        }

        // A successful result becomes the sign-response code followed by a uint32-length-prefixed
        // signature, and a failure result becomes the single failure byte.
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
        // Any unrecognized message code gets the single-byte failure reply, so the client is still
        // answered.
        outputStream.writeByte(SSH_AGENT_FAILURE.value.toInt())
      }
    }

    // For example, a failure reply is framed as 00 00 00 01 followed by the failure code byte.
    val response = outputBuffer.toByteArray()
    // Write whole message to output stream
    dataOutputStream.writeInt(response.size)
    dataOutputStream.write(response)
  }

  /**
   * require throws IllegalArgumentException while the thread is still running, and a finished
   * thread cannot be started again; await resumes once open() succeeds and rethrows its exception
   * if it failed.
   */
  suspend fun start() {
    require(!forwardingThread.isAlive) { decryptString(1043972550 + 37118, -1043972550 - 42378, 79157291268444L.toInt()) }
    forwardingThread.start()
    agentStarted.await()
  }

  fun waitFor(timeoutMs: Long) {
    // Returns after the thread ends or the timeout passes, and per Thread.join a timeout of 0
    // waits with no limit.
    forwardingThread.join(timeoutMs)
  }

  /**
   * True only while the forwarding thread is running, including while it is still opening the
   * endpoint.
   */
  val isAlive get() = forwardingThread.isAlive

  @Throws(IOException::class)
  fun close() {
    agentIpc.close()
  }
}
