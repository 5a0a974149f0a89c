/*
 * Decides how a backend tool window is shown to a client session by returning a
 * ToolWindowExtractorMode. getBackendToolWindowMode tries each source in turn and stops at the
 * first answer: a registry override, a view-model extractor, the ToolWindowExtractorEP extension
 * point, the factory type, and finally a built-in table keyed on tool window ids and session role.
 * The ids, registry keys and message keys the table uses are stored masked. unpackEncryptedStrings
 * fills encryptedStrings once when the object initializes, and decryptString later unmasks single
 * entries on request and caches them in decryptedStrings.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.intellij.util.PlatformUtils
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

object BackendToolWindowModeProvider {
  // Strings are kept encrypted and decrypted lazily on first use
  private val encryptedStrings: Array<String?> = unpackEncryptedStrings()
  /**
   * Parallel to encryptedStrings and using the same indices; an entry stays null until
   * decryptString first resolves that index.
   */
  private val decryptedStrings = arrayOfNulls<String>(22)

  /**
   * The run block returns the first mode found, so an earlier source always overrides a later one;
   * a null id short-circuits to DISABLE before any lookup.
   */
  fun getBackendToolWindowMode(id: String?, session: ClientProjectSession): ToolWindowExtractorMode {
    val mode = run {
      if (id == null) {
        return@run ToolWindowExtractorMode.DISABLE
      }

      // A registry rule for this id beats extractors, extension points and defaults alike.
      getForcedMode(id)?.let { return@run it }

      // Only reached when no forced mode exists; an extractor found for this id and session
      // supplies its own mode, otherwise the first registered extension point with a matching id
      // does.
      findViewModelExtractor(id, session)?.let { return@run it.mode }

      ToolWindowExtractorEP.EP_NAME.findFirstSafe { it.id == id }?.let { return@run it.mode }

      // Factories that implement ViewModelToolWindowFactory are treated as per-client without
      // consulting the default table.
      if (findToolWindowFactory(id) is ViewModelToolWindowFactory) {
        return@run ToolWindowExtractorMode.PER_CLIENT
      }

      getDefaultMode(id, session)
    }

    // For a controller session, any resolved mode for which isUnsupported is true is replaced by
    // DISABLE.
    if (session.isController && mode.isUnsupported()) {
      return ToolWindowExtractorMode.DISABLE
    }

    return mode
  }

  /**
   * Branches are tested top to bottom and the first match wins, so the six id checks before the
   * role split apply to every session. After that, controller app sessions default to
   * PROJECTOR_STEALING and all others to UNSUPPORTED.
   */
  private fun getDefaultMode(id: String, session: ClientProjectSession): ToolWindowExtractorMode {
    // The Long is truncated to its low 32 bits; decryptString folds this key into both the index
    // and the masks, so changing it changes which entry every call in this method reads.
    val key = 139903801551542L.toInt()
    return when {
      // Each check decrypts at most once per index thanks to the cache, then compares with id by
      // structural equality.
      decryptString(463201380 - 40027, 463201380 - 47444, key) == id -> ToolWindowExtractorMode.MIRROR
      decryptString(463201380 - 40026, -463201380 + 38825, key) == id -> ToolWindowExtractorMode.MIRROR
      decryptString(463201380 - 40025, 463201380 - 32357, key) == id -> ToolWindowExtractorMode.MIRROR
      decryptString(463201380 - 40024, 463201380 - 48971, key) == id -> ToolWindowExtractorMode.MIRROR
      decryptString(463201380 - 40023, 463201380 - 39042, key) == id -> ToolWindowExtractorMode.FALLBACK
      decryptString(463201380 - 40022, 463201380 - 31545, key) == id -> ToolWindowExtractorMode.DISABLE
      session.appSession.isController -> when {
        decryptString(463201380 - 40021, -463201380 + 55661, key) == id -> when {
          // The registry flag is read on every call, so toggling it switches this id between
          // instancing and per-client without a restart.
          Registry.`is`(decryptString(463201380 - 40036, 463201380 - 32495, key)) -> ToolWindowExtractorMode.PROJECTOR_INSTANCING
          else -> ToolWindowExtractorMode.PER_CLIENT
        }
        // If the id matches but the flag is set, the branch fails and evaluation falls through,
        // ending at PROJECTOR_STEALING unless the next id check matches.
        decryptString(463201380 - 40035, -463201380 + 45906, key) == id &&
        !Registry.`is`(decryptString(463201380 - 40034, -463201380 + 55404, key)) -> ToolWindowExtractorMode.MIRROR
        // The matching id gets FALLBACK only when useLuxDebugger is false for the app session;
        // otherwise it falls through as well.
        decryptString(463201380 - 40033, -463201380 + 29649, key) == id &&
        !BackendDebuggerHost.useLuxDebugger(session.appSession) -> ToolWindowExtractorMode.FALLBACK
        else -> ToolWindowExtractorMode.PROJECTOR_STEALING
      }
      else -> when {
        // In the non-controller branch, this id becomes MIRROR only while the registry flag is on;
        // otherwise it drops to the remaining checks.
        decryptString(463201380 - 40032, -463201380 + 51833, key) == id &&
        Registry.`is`(decryptString(463201380 - 40031, -463201380 + 50302, key)) -> ToolWindowExtractorMode.MIRROR
        decryptString(463201380 - 40030, 463201380 - 42998, key) == id -> ToolWindowExtractorMode.MIRROR
        decryptString(463201380 - 40029, 463201380 - 35412, key) == id -> ToolWindowExtractorMode.PER_CLIENT
        else -> ToolWindowExtractorMode.UNSUPPORTED
      }
    }
  }

  /**
   * Exactly two ids return true; any other id, including an empty one, returns false.
   */
  fun isSafeToolWindow(id: String): Boolean {
    val key = 86020637826113L.toInt()
    return when {
      decryptString(-1032831600 + 352, -1032831600 - 4265, key) == id -> true
      decryptString(-1032831600 + 350, -1032831600 + 1172, key) == id -> {
        true
      }
      else -> false
    }
  }

  /**
   * Parses a registry value of the form "id=MODE;id=MODE". For example, "a=MIRROR; b = PER_CLIENT"
   * with id "b" skips the first rule and returns PER_CLIENT. An empty value returns null at once.
   */
  private fun getForcedMode(id: String): ToolWindowExtractorMode? {
    val key = 119126032995237L.toInt()
    val registryValue = Registry.stringValue(decryptString(-820104990 + 49191, 820104990 - 29827, key))
    if (registryValue.isEmpty()) {
      return null
    }

    // A segment without '=' yields one item and is skipped; limit = 2 keeps any further '=' inside
    // the mode text.
    val rules = registryValue.split(';')
    for (rule in rules) {
      val ruleItems = rule.split('=', limit = 2)
      if (ruleItems.size != 2) {
        continue
      }

      val toolWindowId = ruleItems[0].trim()
      val mode = ruleItems[1].trim()
      if (id == toolWindowId) {
        try {
          // valueOf needs the exact constant name, case included. On a bad name the exception is
          // logged and scanning continues, so a later rule for the same id can still succeed.
          return ToolWindowExtractorMode.valueOf(mode)
        }
        catch (e: IllegalArgumentException) {
          Logger.getInstance(BackendToolWindowModeProvider::class.java).warn(e)
        }
      }
    }
    return null
  }

  /**
   * The bundle key depends only on the platform: CLion and AppCode share one message, and every
   * other IDE gets the other.
   */
  fun getSupportedToolWindowsList(): String {
    val key = 3351571736064L.toInt()
    return if (PlatformUtils.isCLion() || PlatformUtils.isAppCode()) {
      SplitBackendBundle.message(decryptString(-1497212610 - 54420, -1497212610 - 47123, key))
    }
    else {
      SplitBackendBundle.message(decryptString(-1497212610 - 54419, 1497212610 + 49735, key))
    }
  }

  // Each block holds chunks prefixed by their length char (the first chunk's length is given separately),
  // every chunk XOR-masked with the block key and a 7-step pattern
  private fun unpackEncryptedStrings(): Array<String?> {
    val strings = arrayOfNulls<String>(22)
    var count = 0
    // Each triple is block data, length of its first chunk and block key. count runs across both
    // blocks, so the second block's strings follow the first block's in the array.
    for ((data, firstLength, blockKey) in listOf(Triple("\u0017\u0000`\u001a,;&\u000d\u0098\u0088\u00a4UZ\u0099d\u00f9\u00a8\u00f6B\u0007\u0003\u00048\u00a6e\u00ee\u0009\u00f7\u0087\u0019\u0003\u00ec\u007f\u008c\u00b9\u001a\u0009IY\u00e0\u00bec\u0000\u00b5\u00f8\u00cc\u0008\u00e7\u00955\u0017\u00d3A\u00f8\u0024\u0005\u0002Zf\u00ea\u00cf\u0008\u0014\u00d2\u00ac\u00e4\u00e0J\u009a\u00f6-A\u0094\u00f5\u0014\u00bft\u00dav;\u0019\u00d3&\u00cd\u0004X\u00ca\u0085\u00a4\u00cfk<\u0099i\u000c\u00ba+\u00b6\u00d7\u00f0\u00d9\u00d8\u009c[cdI\u00cd\u009ct\u00cfbt\u00f6+\u007f\u0006y\u0096\u00eb'\u00f4(\u001at\u0015S\u0024keJ\u00beb\u00fc\u00e2\u00d5\u00aa\u009d\u00b0\u0099a\u00a1\u00fbl\u0010bj;\u00c9\u00de\u0005\u0087;\u00dc\u00c1\u00f2\u0003A\u0018\u00dc\u001f\u0096\u0022q\u0098\u00a0\u00f5YfR}\u00d8\u00111t\u0081\u00ce'-1Ur\u00faFB~\u009c5\u0082\u00e0\u00c7\u00d0\u000feG\u00c0Hm\u0003\u0024\u00b2\u00a0\u009fK%\u00c0\u00928\u0007\u0098\u009b\u00a4?S\u00dbt", 7, 37), Triple("\u0006\u0011q\u000b=*7\u0006\u0011q\u000b=*7\u0006\u0011q\u000b=*7\u0006\u0011q\u000b=*7\u0006\u0011q\u000b=*7\u0006\u0011q\u000b=*7\u0006\u0011q\u000b=*7\u0004h\u00ed&}\u001c~\u00a0!\u00a1\u0016\u00f1\u00d6\u00e8\u00c3Y\u00d9\u00cfP\u00a5\u00d6\u00ef\u0094PY\u00a0\u00e2<L\u00b3\u0024\u00c1(3\u0001\u0006\u001c>\u00d6\u00e3\u001d\u009a`4o\u00bd\u00c3o\u00dc\u00c8\u00957\u00eeF\u00f8-\u000d\u00ab\u0005\u0004\u009b~D\u00089\u0015\u000b\u00c1E\u00ffN<\u00ae\u00e4\u00ee\u00b2\u0005\u00f2\u0085P\u009eVs\u00ef\u008b\u00ef\u007f", 49, 52))) {
      var start = 0
      var chunkLength = firstLength
      while (true) {
        val chars = data.substring(start, start + chunkLength).toCharArray()
        for (position in chars.indices) {
          // The position restarts at 0 for every chunk, so the mask depends only on the block key
          // and the offset within the chunk.
          chars[position] = (chars[position].code xor (blockKey xor chunkMask(position))).toChar()
        }
        strings[count++] = String(chars).intern()
        val next = start + chunkLength
        // A chunk ending exactly at the data end stops the loop; otherwise the char right after
        // the chunk gives the next chunk's length and is not itself decoded.
        if (next >= data.length) {
          break
        }
        chunkLength = data[next].code
        start = next + 1
      }
    }
    return strings
  }

  /**
   * Cycles with period 7, so positions 0 and 7 share the same mask.
   */
  private fun chunkMask(position: Int): Int = when (position % 7) {
    0 -> 50; 1 -> 37; 2 -> 69; 3 -> 63; 4 -> 9; 5 -> 30
    else -> 3
  }

  /**
   * The index keeps the low 16 bits of the seeds mixed with key and a constant. A cache hit
   * returns without touching encryptedStrings.
   */
  private fun decryptString(indexSeed: Int, maskSeed: Int, key: Int): String {
    val index = (indexSeed xor key xor 0xffffa2be.toInt()) and 0xffff
    decryptedStrings[index]?.let { return it }

    val chars = encryptedStrings[index]!!.toCharArray()
    // The first char's low byte picks the offset before any decoding happens; that char is then
    // decoded at position 0 like the others.
    val offset = decryptionOffset(chars[0].code and 0xff)
    val mixed = maskSeed xor key
    // Each mask is one byte of maskSeed xor key minus the offset, wrapped into 0..255; a low byte
    // of 10 with offset 94 gives -84, which becomes 172.
    var evenMask = (mixed and 0xff) - offset
    if (evenMask < 0) {
      evenMask += 256
    }
    var oddMask = ((mixed and 0xffff) ushr 8) - offset
    if (oddMask < 0) {
      oddMask += 256
    }
    for (position in chars.indices) {
      if (position % 2 == 0) {
        chars[position] = (chars[position].code xor evenMask).toChar()
        // The mask is rotated right by 3 within a byte and xored with the decoded char. Mask 0x01
        // rotates to 0x20, so every later char at this parity depends on all earlier ones.
        evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[position].code) and 0xff
      }
      else {
        chars[position] = (chars[position].code xor oddMask).toChar()
        // Odd positions keep their own mask chain, independent of the even one.
        oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[position].code) and 0xff
      }
    }
    val decrypted = String(chars).intern()
    decryptedStrings[index] = decrypted
    return decrypted
  }

  /**
   * The caller masks its input to 0..255, so among the inputs it passes only 255 reaches the else
   * branch.
   */
  private fun decryptionOffset(code: Int): Int = when (code) {
    0 -> 94; 1 -> 171; 2 -> 36; 3 -> 104; 4 -> 145; 5 -> 140; 6 -> 139; 7 -> 97; 8 -> 154; 9 -> 220
    10 -> 23; 11 -> 146; 12 -> 217; 13 -> 144; 14 -> 102; 15 -> 208; 16 -> 242; 17 -> 38; 18 -> 234; 19 -> 108
    20 -> 148; 21 -> 68; 22 -> 114; 23 -> 41; 24 -> 130; 25 -> 8; 26 -> 127; 27 -> 73; 28 -> 45; 29 -> 147
    30 -> 215; 31 -> 245; 32 -> 82; 33 -> 224; 34 -> 86; 35 -> 90; 36 -> 202; 37 -> 54; 38 -> 227; 39 -> 141
    40 -> 92; 41 -> 253; 42 -> 20; 43 -> 105; 44 -> 74; 45 -> 221; 46 -> 49; 47 -> 138; 48 -> 64; 49 -> 120
    50 -> 247; 51 -> 166; 52 -> 106; 53 -> 158; 54 -> 112; 55 -> 19; 56 -> 223; 57 -> 113; 58 -> 205; 59 -> 29
    60 -> 55; 61 -> 33; 62 -> 116; 63 -> 156; 64 -> 44; 65 -> 170; 66 -> 125; 67 -> 4; 68 -> 194; 69 -> 193
    70 -> 37; 71 -> 203; 72 -> 249; 73 -> 122; 74 -> 117; 75 -> 161; 76 -> 51; 77 -> 0; 78 -> 244; 79 -> 183
    80 -> 9; 81 -> 81; 82 -> 59; 83 -> 172; 84 -> 254; 85 -> 111; 86 -> 159; 87 -> 237; 88 -> 118; 89 -> 103
    90 -> 32; 91 -> 6; 92 -> 30; 93 -> 107; 94 -> 162; 95 -> 28; 96 -> 213; 97 -> 157; 98 -> 236; 99 -> 173
    100 -> 176; 101 -> 17; 102 -> 18; 103 -> 178; 104 -> 241; 105 -> 13; 106 -> 181; 107 -> 151; 108 -> 168; 109 -> 60
    110 -> 43; 111 -> 155; 112 -> 152; 113 -> 14; 114 -> 180; 115 -> 192; 116 -> 218; 117 -> 230; 118 -> 198; 119 -> 83
    120 -> 52; 121 -> 150; 122 -> 93; 123 -> 88; 124 -> 210; 125 -> 175; 126 -> 153; 127 -> 243; 128 -> 89; 129 -> 196
    130 -> 195; 131 -> 96; 132 -> 71; 133 -> 100; 134 -> 53; 135 -> 66; 136 -> 12; 137 -> 124; 138 -> 21; 139 -> 46
    140 -> 214; 141 -> 15; 142 -> 248; 143 -> 199; 144 -> 7; 145 -> 101; 146 -> 229; 147 -> 11; 148 -> 69; 149 -> 136
    150 -> 67; 151 -> 1; 152 -> 187; 153 -> 163; 154 -> 231; 155 -> 211; 156 -> 115; 157 -> 72; 158 -> 134; 159 -> 61
    160 -> 149; 161 -> 246; 162 -> 123; 163 -> 35; 164 -> 62; 165 -> 185; 166 -> 48; 167 -> 84; 168 -> 252; 169 -> 16
    170 -> 219; 171 -> 50; 172 -> 25; 173 -> 212; 174 -> 143; 175 -> 129; 176 -> 232; 177 -> 5; 178 -> 190; 179 -> 110
    180 -> 47; 181 -> 10; 182 -> 132; 183 -> 207; 184 -> 182; 185 -> 169; 186 -> 39; 187 -> 228; 188 -> 186; 189 -> 188
    190 -> 137; 191 -> 109; 192 -> 63; 193 -> 75; 194 -> 126; 195 -> 27; 196 -> 201; 197 -> 3; 198 -> 40; 199 -> 191
    200 -> 76; 201 -> 189; 202 -> 184; 203 -> 204; 204 -> 160; 205 -> 58; 206 -> 142; 207 -> 121; 208 -> 250; 209 -> 2
    210 -> 216; 211 -> 34; 212 -> 165; 213 -> 98; 214 -> 79; 215 -> 239; 216 -> 78; 217 -> 131; 218 -> 119; 219 -> 174
    220 -> 164; 221 -> 233; 222 -> 22; 223 -> 56; 224 -> 167; 225 -> 225; 226 -> 222; 227 -> 179; 228 -> 206; 229 -> 235
    230 -> 238; 231 -> 135; 232 -> 209; 233 -> 128; 234 -> 85; 235 -> 26; 236 -> 226; 237 -> 91; 238 -> 87; 239 -> 251
    240 -> 177; 241 -> 42; 242 -> 200; 243 -> 80; 244 -> 77; 245 -> 70; 246 -> 197; 247 -> 133; 248 -> 24; 249 -> 57
    250 -> 95; 251 -> 240; 252 -> 31; 253 -> 99; 254 -> 255
    else -> 65
  }
}
