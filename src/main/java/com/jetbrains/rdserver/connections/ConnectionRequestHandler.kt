/*
 * Coordinates the connection attempts of one incoming user and settles them on a single outcome.
 * Each wire passed to handleConnection is recorded, the first call asks the manager for
 * confirmation through stateFuture, and each call returns a future derived from the shared
 * resultFuture. onStateChanged turns the confirmation state into resultFuture, pairing it with the
 * wire to adopt. Once resultFuture completes, the adopted wire's status is followed until it
 * leaves the tolerated statuses, which ends the lifetime and tells the manager on the application
 * thread.
 */
package com.jetbrains.rdserver.connections

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.V.H
import com.jetbrains.rd.platform.codeWithMe.V.g
import com.jetbrains.rd.platform.codeWithMe.V.o
import com.jetbrains.rd.platform.codeWithMe.V.v
import com.jetbrains.rd.platform.codeWithMe.V.y
import com.jetbrains.rd.platform.util.delayFuture
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.clients.ClientInfo
import com.jetbrains.rdserver.clients.ConnectionHost
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The manager receives the confirmation request and the termination notice, and info supplies the
 * user name and session id that are copied when the handler is built.
 */
class ConnectionRequestHandler(val manager: ConnectionHost, val info: ClientInfo, private val isHost: Boolean) {

  companion object {
    // Strings are kept packed and decoded on first use.
    private val packedStrings: Array<String?> = unpackStrings()
    /**
     * Cache with one slot per packed entry; decodeString fills a slot the first time it is asked
     * for and reuses it afterwards.
     */
    private val decodedStrings = arrayOfNulls<String>(22)

    private val logger = Logger.getInstance(ConnectionRequestHandler::class.java)

    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(22)
      // The number of segments this first chunk writes becomes the start index for the second
      // chunk, so the two chunks fill consecutive slots of the same 22-entry array.
      val count = unpackChunk("XD'rw|LXD'rw|LXD'\u0001X\u0015\u00e0Y[m\u00890H\u000b\u00d8\u000d\u00c3\u00aa\u00bc\u00ec\u00de\u00b9h\u0080u\u0003\u0010\u00082\u0097\u00a4Y\u00e9\u00b1\u0022\u00dc\u0001X\u0001X\u0009\u00f8\u00dc\u0088\u0024<\u00fb\u00ce\u0089\u0008/\u00a2\u008ekj8\u00d2\u001fEP\u00cf\u0091\u008e\u00ca\u00ab\u00a7\u00e5lb\u008bT}\u00de\u00a2\u00a7\u00ca\u00ff*\u00104\u00adM\u00fc\u00d3\u00c4\u0094\u00d0\u001a\u009e\u00fey\u008b\u0001\u0087uz\u001e;\u0015{&\u001b\u00b0\u00d8\u00fe\u0011@\u00d0\u00a0\u00bd*\u00b1/\u00dcb\u00deb\u00a4\u00dd\u00b5\u0001X\u000d\u001e\u00f1\u00dbi\u0022\u0099\u00c5g\u0089\u008d \u0003*\u000b\u00da@7\u00db\u00f8\u00c5T\u00e1\u000c\u00c8\u00d9\u0001X\u0001X\u000d\u0090\u008c\u0011B~\u00f7\u00fe\u00c0H\u007f+\u00deL\u000c\u00ba2\u00cc\u00fd\u0082)\u00a7\u005c\u001cpQ\u0003\u0001X\u00125\u00ff%\u00a5\u005c\u00ab\u00af\u0081\u00bb\u00f1\u00c6uHG\u0093\u00ce\u007f?\u000f\u0089\u0091\u00d5\u0088\u000b\u00bb5\u00bb\u00f5\u00b2\u00db\u0088\u00a2\u0092\u009f\u0008Y;\u00dd\u00cdT\u0005\u0000\u00ad\u000a\u00cc\u00cb\u00bf\u00e9\u001b\u00b2\u00da\u001fe\u0007", 17, 105, strings, 0)
      unpackChunk("{g\u0004QT_o{g\u0004QT_o{g\u0004QT_o{g\u0004QT_o{g\u0004QT_o{", 36, 74, strings, count)
      return strings
    }

    // Each segment is prefixed by its length; the first length is given.
    private fun unpackChunk(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
      var count = start
      var pos = 0
      var length = firstLength
      while (true) {
        val chars = packed.substring(pos, pos + length).toCharArray()
        var i = 0
        do {
          // The mask cycles with the position, so with i = 8 the mask is charMask(1) = 45 and the
          // character is XORed with key xor 45.
          chars[i] = (chars[i].code xor (key xor charMask(i))).toChar()
          i++
        } while (i < chars.size)
        into[count++] = String(chars).intern()
        pos += length
        if (pos >= packed.length) return count
        // After the first segment, a segment's length is the code of the single character just
        // before it, and pos then skips that prefix character.
        length = packed[pos].code
        pos++
      }
    }

    private fun charMask(index: Int): Int = when (index % 7) {
      0 -> 49; 1 -> 45; 2 -> 78; 3 -> 27; 4 -> 30; 5 -> 21; else -> 37
    }

    /**
     * Resolves a slot from index and key, then decodes that entry once with two running 8-bit
     * keys, one for even and one for odd positions, both seeded from seed xor key.
     */
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // The result must fall below 22, the size of both arrays, or the lookups below throw.
      val slot = (index xor key xor 0x4802) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = packedStrings[slot]!!.toCharArray()
        val shift = charShift(chars[0].code and 0xff)
        val mixed = seed xor key
        // Subtracting the shift can go negative and is wrapped back into 0..255; with a low byte
        // of 10 and a shift of 20, even becomes 246.
        var even = (mixed and 0xff) - shift
        if (even < 0) even += 256
        var odd = ((mixed and 0xffff) ushr 8) - shift
        if (odd < 0) odd += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor even).toChar()
            // The shifts and the 0xff mask rotate the key right by 3 bits within a byte, with 1
            // turning into 32, and XOR it with the character just decoded, so each key depends on
            // earlier output.
            even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * Maps the low byte of the entry's first packed character to the shift subtracted from both
     * running keys; 255 falls to the else branch.
     */
    private fun charShift(value: Int): Int = when (value) {
      0 -> 249; 1 -> 237; 2 -> 221; 3 -> 240; 4 -> 207; 5 -> 138; 6 -> 198; 7 -> 27
      8 -> 28; 9 -> 127; 10 -> 85; 11 -> 110; 12 -> 49; 13 -> 94; 14 -> 182; 15 -> 53
      16 -> 35; 17 -> 213; 18 -> 61; 19 -> 165; 20 -> 60; 21 -> 52; 22 -> 203; 23 -> 133
      24 -> 206; 25 -> 0; 26 -> 168; 27 -> 199; 28 -> 13; 29 -> 63; 30 -> 69; 31 -> 217
      32 -> 226; 33 -> 163; 34 -> 107; 35 -> 11; 36 -> 117; 37 -> 214; 38 -> 135; 39 -> 67
      40 -> 76; 41 -> 146; 42 -> 181; 43 -> 75; 44 -> 239; 45 -> 68; 46 -> 24; 47 -> 131
      48 -> 39; 49 -> 38; 50 -> 71; 51 -> 96; 52 -> 234; 53 -> 143; 54 -> 73; 55 -> 242
      56 -> 88; 57 -> 78; 58 -> 140; 59 -> 209; 60 -> 119; 61 -> 132; 62 -> 6; 63 -> 74
      64 -> 193; 65 -> 148; 66 -> 141; 67 -> 8; 68 -> 89; 69 -> 37; 70 -> 250; 71 -> 172
      72 -> 175; 73 -> 160; 74 -> 208; 75 -> 241; 76 -> 189; 77 -> 152; 78 -> 139; 79 -> 5
      80 -> 1; 81 -> 36; 82 -> 204; 83 -> 248; 84 -> 253; 85 -> 243; 86 -> 100; 87 -> 47
      88 -> 169; 89 -> 157; 90 -> 4; 91 -> 65; 92 -> 195; 93 -> 12; 94 -> 29; 95 -> 167
      96 -> 134; 97 -> 153; 98 -> 194; 99 -> 112; 100 -> 87; 101 -> 251; 102 -> 105; 103 -> 25
      104 -> 161; 105 -> 54; 106 -> 111; 107 -> 118; 108 -> 40; 109 -> 21; 110 -> 215; 111 -> 212
      112 -> 177; 113 -> 170; 114 -> 113; 115 -> 34; 116 -> 231; 117 -> 233; 118 -> 120; 119 -> 10
      120 -> 48; 121 -> 58; 122 -> 232; 123 -> 211; 124 -> 216; 125 -> 86; 126 -> 18; 127 -> 20
      128 -> 210; 129 -> 201; 130 -> 80; 131 -> 205; 132 -> 77; 133 -> 220; 134 -> 79; 135 -> 145
      136 -> 26; 137 -> 97; 138 -> 173; 139 -> 2; 140 -> 183; 141 -> 159; 142 -> 150; 143 -> 22
      144 -> 57; 145 -> 162; 146 -> 246; 147 -> 174; 148 -> 122; 149 -> 72; 150 -> 166; 151 -> 91
      152 -> 190; 153 -> 144; 154 -> 114; 155 -> 254; 156 -> 255; 157 -> 222; 158 -> 104; 159 -> 17
      160 -> 16; 161 -> 137; 162 -> 192; 163 -> 202; 164 -> 158; 165 -> 123; 166 -> 44; 167 -> 42
      168 -> 64; 169 -> 45; 170 -> 46; 171 -> 187; 172 -> 43; 173 -> 245; 174 -> 185; 175 -> 156
      176 -> 33; 177 -> 41; 178 -> 142; 179 -> 186; 180 -> 230; 181 -> 32; 182 -> 151; 183 -> 109
      184 -> 196; 185 -> 84; 186 -> 128; 187 -> 224; 188 -> 59; 189 -> 106; 190 -> 3; 191 -> 223
      192 -> 227; 193 -> 176; 194 -> 51; 195 -> 125; 196 -> 99; 197 -> 82; 198 -> 90; 199 -> 188
      200 -> 191; 201 -> 93; 202 -> 19; 203 -> 225; 204 -> 121; 205 -> 126; 206 -> 56; 207 -> 129
      208 -> 136; 209 -> 229; 210 -> 178; 211 -> 62; 212 -> 180; 213 -> 9; 214 -> 130; 215 -> 14
      216 -> 95; 217 -> 179; 218 -> 219; 219 -> 23; 220 -> 70; 221 -> 101; 222 -> 81; 223 -> 218
      224 -> 238; 225 -> 15; 226 -> 31; 227 -> 171; 228 -> 66; 229 -> 149; 230 -> 228; 231 -> 50
      232 -> 7; 233 -> 83; 234 -> 124; 235 -> 155; 236 -> 235; 237 -> 103; 238 -> 236; 239 -> 98
      240 -> 247; 241 -> 147; 242 -> 30; 243 -> 55; 244 -> 92; 245 -> 108; 246 -> 244; 247 -> 252
      248 -> 102; 249 -> 154; 250 -> 184; 251 -> 197; 252 -> 200; 253 -> 116; 254 -> 164
      else -> 115
    }
  }

  val userName = info.userName
  val sessionId = info.sessionId

  /**
   * Ending this lifetime runs onTerminate and also cancels the status subscription made in
   * onWireResult.
   */
  private val lifetime = LifetimeDefinition()
  /**
   * Handed to the manager by requestConfirmation; its completion drives onStateChanged.
   */
  private val stateFuture = CompletableFuture<ConnectionState>()
  /**
   * Completes at most once with the adopted wire, or null, and the final state; the per-call
   * futures and onWireResult hang off it.
   */
  private val resultFuture = CompletableFuture<Pair<H?, ConnectionState>>()

  /**
   * Every wire passed to handleConnection, in arrival order; completeState falls back to its first
   * entry when no active wire is set.
   */
  private val pendingWires = ArrayList<H>()
  private val confirmationStarted = AtomicBoolean()
  private var activeWire: H? = null

  /**
   * The callbacks are registered here, before any handleConnection call, so no completion of
   * either future can be missed.
   */
  init {
    stateFuture.thenAccept(::onStateChanged)
    lifetime.onTermination(::onTerminate)
    resultFuture.handle(::onWireResult)
  }

  fun terminate() {
    lifetime.terminate()
  }

  /**
   * Requires activeWire or at least one recorded wire, because first() throws on an empty list.
   */
  private fun completeState(state: ConnectionState) {
    if (resultFuture.isDone) return
    val currentWire = activeWire ?: pendingWires.first()
    // toInt keeps only the low 32 bits of the Long.
    val key = 121857438313752L.toInt()
    if (logger.isDebugEnabled) logger.debug(decodeString(626173208, 626184630, key) + currentWire.F() + decodeString(626173209, 626167725, key) + userName)
    resultFuture.complete(currentWire to state)
  }

  private fun requestConfirmation(clientInfo: ClientInfo, wire: H) {
    // Only the first wire starts the confirmation.
    if (confirmationStarted.compareAndSet(false, true)) {
      manager.askForConfirmationIfNeeded(userName, clientInfo, wire, stateFuture)
    }
  }

  /**
   * A null anywhere in the F() chain counts as not requiring confirmation.
   */
  private fun isConfirmationRequired(wire: H) = wire.F()?.F()?.F() ?: false

  fun handleConnection(wire: H, clientInfo: ClientInfo): CompletableFuture<y> {
    val key = 59657514138276L.toInt()
    // Only the first qualifying wire becomes active; later ones are just recorded.
    if (isConfirmationRequired(wire) && activeWire == null) {
      if (logger.isDebugEnabled) logger.debug(decodeString(418411168, 418396832, key) + wire.F() + decodeString(418411169, -418408228, key))
      activeWire = wire
      // If the state is already known, the result is settled now instead of waiting for the
      // delayed retry in onStateChanged.
      if (stateFuture.isDone) {
        if (logger.isDebugEnabled) logger.debug(decodeString(418411182, 418388959, key) + stateFuture.get())
        completeState(stateFuture.get())
      }
    }

    // Added after the possible completeState call, which is fine there because that call uses
    // activeWire.
    synchronized(pendingWires) { pendingWires.add(wire) }
    if (logger.isDebugEnabled) logger.debug(decodeString(418411180, -418385740, key) + wire.F() + decodeString(418411181, -418410666, key) + userName)

    requestConfirmation(clientInfo, wire)
    // Each caller gets its own derived future, so wires sharing one result can still be answered
    // differently.
    return resultFuture.handle { pair, e -> decideAcceptance(wire, pair, e) }
  }

  /**
   * A declined or limit-reached state completes with no wire, which decideAcceptance treats as a
   * match for every caller and onWireResult treats as a reason to end the handler.
   */
  private fun onStateChanged(state: ConnectionState?) {
    when (state) {
      ConnectionState.USER_DECLINED,
      ConnectionState.GUEST_LIMIT_IS_REACHED -> {
        resultFuture.complete(null to state!!)
      }
      else -> {
        // No active wire yet: try again after a short delay.
        if (activeWire == null) {
          // After the delay completeState runs whether or not a wire became active, falling back
          // to the first recorded wire.
          Duration.ofSeconds(2).delayFuture().thenAccept { onDelayElapsed(state, it) }
          return
        }

        completeState(state!!)
      }
    }
  }

  private fun onDelayElapsed(state: ConnectionState?, unit: Unit) {
    completeState(state!!)
  }

  /**
   * The return value is discarded; terminate is returned only to end the method early.
   */
  private fun onWireResult(pair: Pair<H?, ConnectionState>, e: Throwable?): Any {
    val wire = pair.first?.F()
    if (wire == null) {
      // No wire status to follow: end the handler.
      return lifetime.terminate()
    }

    // Follow the wire's status for as long as this handler lives.
    wire.advise(lifetime.lifetime) { onConnectionStatus(it) }
    return Unit
  }

  /**
   * Statuses other than o.N and v.N end the lifetime, which stops this subscription and notifies
   * the manager.
   */
  private fun onConnectionStatus(status: g) {
    when (status) {
      o.N,
      v.N -> {
        // These statuses keep the handler alive.
      }
      else -> {
        lifetime.terminate()
      }
    }
  }

  private fun onTerminate() {
    val key = 76861931853018L.toInt()
    if (logger.isDebugEnabled) logger.debug(decodeString(-802857770, -802849563, key) + userName + decodeString(-802857769, -802856642, key))
    // The manager is notified later on the application thread, not on the thread that ended the
    // lifetime.
    application.invokeLater {
      notifyClosed()
    }
  }

  private fun notifyClosed() {
    manager.onHandlerTerminated(this)
  }

  /**
   * Compares wires by identity: with wires A and B and A adopted under USER_ACCEPTED, A gets
   * ACCEPTED and B gets DECLINED; with no adopted wire, each caller gets the mapped state.
   */
  private fun decideAcceptance(wire: H, pair: Pair<H?, ConnectionState>, e: Throwable?): y {
    val adoptedWire = pair.first
    val result = pair.second
    val key = 29734526995226L.toInt()
    if (logger.isDebugEnabled) logger.debug(decodeString(468386569, -468404188, key) + wire.F() + decodeString(468386570, -468413960, key) + adoptedWire?.F() + decodeString(468386571, 468387584, key) + result)
    val accepted = adoptedWire == null || adoptedWire === wire
    if (logger.isDebugEnabled) logger.debug(decodeString(468386572, 468397397, key) + accepted)
    if (!accepted) return y.DECLINED
    return when (result) {
      ConnectionState.USER_ACCEPTED -> y.ACCEPTED
      ConnectionState.USER_DECLINED -> y.USER_DECLINED
      ConnectionState.GUEST_LIMIT_IS_REACHED -> y.GUEST_LIMIT_REACHED
      ConnectionState.REQUIRES_PASSWORD -> y.PASSWORD_REQUIRED
    }
  }

}
