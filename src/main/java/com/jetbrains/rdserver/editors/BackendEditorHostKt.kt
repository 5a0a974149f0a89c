/*
 * Builds a snapshot patch of the current text and caret state for a list of text controls, then
 * schedules markup recovery for the documents and editors involved. getEditorStates opens an
 * accumulating session on the patch engine and has each document synchronizer send its initial
 * text and each editor synchronizer its initial caret. It collects the session's patch and closes
 * any sessions left open. Later, on the application's event queue, it asks markup contributors to
 * recover state. Log and assertion texts are stored encoded: loadStringTable unpacks them when the
 * file loads, and decryptString decodes each one on first use and caches it by slot.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.document.toSynchronizerOrNull
import com.jetbrains.rdserver.requests.getEngine
import java.lang.invoke.MethodHandles

// Per-position masks applied while unpacking the packed string table
private val STRING_TABLE_MASKS = intArrayOf(53, 103, 96, 87, 119, 90, 22)

// Key offsets selected by the first character of an encoded string
private val STRING_KEY_OFFSETS = intArrayOf(
  175, 149, 181, 216, 10, 171, 176, 57, 21, 55,
  119, 234, 145, 66, 204, 115, 202, 242, 244, 90,
  184, 194, 134, 7, 240, 22, 51, 95, 76, 201,
  32, 13, 8, 205, 27, 248, 146, 173, 39, 89,
  112, 199, 24, 147, 239, 44, 67, 186, 37, 172,
  41, 93, 241, 178, 166, 70, 219, 110, 120, 60,
  156, 152, 161, 116, 165, 200, 174, 74, 16, 20,
  61, 211, 81, 69, 140, 206, 223, 71, 188, 0,
  107, 30, 129, 108, 246, 252, 99, 143, 230, 53,
  124, 203, 212, 221, 58, 154, 88, 102, 15, 139,
  253, 196, 12, 138, 135, 126, 164, 162, 247, 91,
  11, 18, 2, 68, 227, 117, 14, 3, 177, 1,
  160, 62, 150, 113, 155, 215, 130, 250, 17, 195,
  77, 43, 238, 133, 85, 148, 123, 38, 207, 209,
  158, 121, 179, 40, 6, 52, 114, 75, 118, 33,
  79, 9, 82, 243, 49, 137, 245, 84, 237, 25,
  4, 163, 169, 63, 170, 65, 54, 167, 210, 141,
  109, 182, 132, 45, 105, 255, 214, 42, 193, 157,
  231, 151, 183, 192, 80, 235, 59, 47, 189, 56,
  48, 153, 236, 131, 232, 127, 34, 251, 190, 50,
  36, 168, 136, 233, 101, 111, 96, 83, 198, 92,
  100, 26, 220, 104, 226, 98, 225, 249, 31, 94,
  87, 144, 23, 254, 86, 180, 122, 191, 78, 73,
  218, 19, 213, 159, 46, 103, 228, 128, 142, 208,
  217, 97, 222, 29, 125, 224, 64, 106, 72, 5,
  229, 35, 185, 197, 28, 187,
)

/**
 * Kotlin initializes top-level properties in textual order, so STRING_TABLE_MASKS is ready here
 * and this table is filled before any decryptString call reads it.
 */
private val encodedStrings: Array<String?> = loadStringTable()
/**
 * Cache indexed by the same slot as encodedStrings; a slot stays null until its first decode.
 */
private val decodedStrings = arrayOfNulls<String>(17)

private val LOG = logger<BackendEditorHost>()

// Unpacks length-prefixed chunks into the encoded string table
private fun loadStringTable(): Array<String?> {
  val table = arrayOfNulls<String>(17)
  var count = 0
  // Each Triple holds packed data, the first chunk's length and a chunk key. In the second Triple
  // the data is 13 characters and the first length is 13, so one chunk is read, offset reaches 13,
  // and the loop breaks.
  for ((data, firstLength, chunkKey) in listOf(Triple("\u000aw@\u00c3R*o\u000c\u00b1l\u008c`\u0090\u0001\u005cG\u00a5s\u0098v\u00e2\u009bC%\u00f2\u00e2#\u001b\u00e1W\u001e\u00ad\u00f3\u00edD\u00ec\u001dG\u00f6\u00db\u0087\u000a\u0081\u00c5\u00db\u00dfZ\u0083n\u0016\u0096\u008d\u0083\u00f7\u00ae\u0007+\u0012\u0003\u00d9L9,\u000f9\u00e0~KJ=M\u0092\u00e4%\u000f\u00e7\u00bfL`\u0015^\u0016\u00b6\u00a4^\u00d0p\u0087%\u0016\u00dfE\u0000\u00b8\u00bc\u009da\u0014\u00b9z&\u0001|\u0001|\u001c\u008b\u0018\u00f9\u00f6\u00b6!X{\u00a0s\u00bb\u0007\u008d\u0089,\u0088u\u00e2\u00a9)\u00ec\u00bc\u00e5\u00bb\u00f28i\u008f\u001d\u00c5\u0011TC\u00e5\u00ca\u000e\u00e5\u00cb[%\u00cd\u00fe\u00b4\u0095\u00b4\u0004\u00a4Q\u0013\u00d6\u0002W\u0086\u00a3,\u00dd\u00eem,zZ\u00c7\u00beq(\u00a0Z\u00bfWX\u0083\u00f1\u0019\u00a3\u009a\u0084\u00a0\u0097a+\u00b5\u001d\u009a\u00ed\u001c\u008a\u000b\u00a6f0.\u00d2\u009d+\u00f0\u00a4\u0093\u000a\u00aa\u00b0\u00fc\u009b\u00e4\u0019<\u00c9ep\u005c\u00ad0()\u00e1\u00c7\u00e8\u00a0lWLg\u00174\u0013/\u00ef\u009e]\u00e1\u0015:\u0001:Y\u00d2\u00b7]\u00ad\u00c2S#\u00ed\u009f\u00adO?\u001f@v\u00f0\u00df\u001b\u000b\u0005 Z>\u001e\u00b6AXT5\u00d0\u0089k\u00b0\u00e8\u0010Z2\u0013|3\u001a\u00bc\u0016\u00a4\u009b", 27, 73), Triple("Y\u000b\u000c;\u001b6zY\u000b\u000c;\u001b6", 13, 108))) {
    var length = firstLength
    var offset = 0
    while (true) {
      val chars = data.substring(offset, offset + length).toCharArray()
      var position = 0
      do {
        // Mask positions restart at 0 for every chunk, so each string is unmasked independently of
        // the strings before it.
        chars[position] = (chars[position].code xor (chunkKey xor STRING_TABLE_MASKS[position % 7])).toChar()
        position++
      }
      while (position < chars.size)
      // Strings land in consecutive slots; more than 17 chunks in total would overflow the table.
      table[count++] = String(chars).intern()
      offset += length
      if (offset >= data.length) break
      // After the first chunk, the character that follows each chunk gives the next chunk's length
      // and is skipped.
      length = data[offset].code
      offset++
    }
  }
  return table
}

private fun decryptString(index: Int, seed: Int, key: Int): String {
  // Only the low 16 bits are kept; the result must be a filled slot between 0 and 16.
  val slot = (index xor key xor 0xffffa0d3.toInt()) and 0xffff
  decodedStrings[slot]?.let { return it }
  val chars = encodedStrings[slot]!!.toCharArray()
  // The low byte of the first encoded character picks the offset, so every encoded string must be
  // non-empty.
  val offset = STRING_KEY_OFFSETS[chars[0].code and 0xff]
  val mixed = seed xor key
  // Wraps below zero into 0..255: for example, a low byte of 10 with an offset of 20 gives -10,
  // which becomes 246.
  var evenKey = (mixed and 0xff) - offset
  if (evenKey < 0) evenKey += 256
  var oddKey = ((mixed and 0xffff) ushr 8) - offset
  if (oddKey < 0) oddKey += 256
  for (i in chars.indices) {
    if (i % 2 == 0) {
      chars[i] = (chars[i].code xor evenKey).toChar()
      // Rotates the 8-bit key right by 3 and mixes in the just-decoded character, so each key
      // depends on all earlier plaintext at the same parity; for example, key 0x01 rotates to
      // 0x20.
      evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
    }
    else {
      chars[i] = (chars[i].code xor oddKey).toChar()
      oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
    }
  }
  // Interned and cached, so later calls for the same slot return the same instance without
  // decoding again.
  val decoded = String(chars).intern()
  decodedStrings[slot] = decoded
  return decoded
}

suspend fun ClientAppSession.getEditorStates(ids: List<TextControlId>): RdPatch? {
  val stringKey = 125686897866171L.toInt()
  // Checked only when JVM assertions are enabled; the message lambda runs only on failure.
  assert(ids.isNotEmpty()) { decryptString(1025098470 + 4738, 1025098470 - 12436, stringKey) }

  LOG.warn(decryptString(1025098470 + 4739, -1025098470 - 14467, stringKey) + clientId +
           decryptString(1025098470 + 4740, 1025098470 + 7115, stringKey) + ids)
  val patch = try {
    val host = BackendEditorHost.getInstance(this)
    val engine = getEngine()
    val reason = decryptString(1025098470 + 4741, 1025098470 + 1959, stringKey)
    // If a patch is already active, no session is opened and the result is null, but markup
    // recovery is still scheduled below.
    engine.softAssertThereIsNoActivePatch(decryptString(1025098470 + 4742, -1025098470 - 12255, stringKey))

    val result = if (engine.hasActivePatch) null
    else {
      val accumulated = try {
        // use closes the token even when the block throws.
        engine.openAccumulatingSession(false, reason).use { token ->
          val logger: Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())
          // Failures while sending are logged, not thrown, so the patch holds whatever was
          // accumulated before the failure.
          runCatching {
            token.session.changeScope
            for (id in ids) {
              // Ids without a document synchronizer are skipped entirely; those without an editor
              // synchronizer still get their text sent but no caret state.
              val synchronizer = id.documentId.toSynchronizerOrNull(this@getEditorStates) ?: continue
              synchronizer.sendInitialTextChange()

              val editorSynchronizer = host.tryGetSynchronizer(id) ?: continue
              editorSynchronizer.sendInitialCaretState()
            }
          }.getOrLogException(logger)
          token.session.patch
        }
      }
      catch (e: Throwable) {
        // close any session left open before rethrowing
        if (engine.hasActivePatch) {
          logger<PatchEngine>().error(decryptString(1025098470 + 4731, 1025098470 - 4649, stringKey))
          // Loops until hasActivePatch is false, so the engine never keeps an open session after
          // an exception escapes.
          while (engine.hasActivePatch) {
            engine.closeCurrentSession(decryptString(1025098470 + 4732, -1025098470 - -2041, stringKey) + reason)
          }
        }
        throw e
      }
      // Runs on normal completion too, in case the session did not close itself.
      if (engine.hasActivePatch) {
        logger<PatchEngine>().error(decryptString(1025098470 + 4745, 1025098470 - 3644, stringKey))
        while (engine.hasActivePatch) {
          engine.closeCurrentSession(decryptString(1025098470 + 4730, -1025098470 - 3244, stringKey) + reason)
        }
      }
      accumulated
    }

    // Asynchronous: the patch is returned before this recovery runs.
    application.invokeLater {
      // The session may be disposed before the queued block runs.
      if (isDisposed) return@invokeLater
      // Sets merge duplicate ids, so each document and editor is recovered once.
      val documents = HashSet<Document>()
      val editors = HashSet<Editor>()

      for (id in ids) {
        val synchronizer = id.documentId.toSynchronizerOrNull(this@getEditorStates) ?: continue
        documents.add(synchronizer.document)

        val editorSynchronizer = host.tryGetSynchronizer(id) ?: continue
        editors.add(editorSynchronizer.editor)
      }

      val markupHost = BackendMarkupHost.getInstance(this@getEditorStates)
      for (document in documents) {
        // Document markup is recovered once per project session that has a contributor for that
        // document.
        for (projectSession in projectSessions) {
          val contributor = markupHost.getContributor(document, projectSession.project) ?: continue
          contributor.recoverMarkupState()
        }
      }

      for (editor in editors) {
        val contributor = markupHost.getContributor(editor) ?: continue
        contributor.recoverMarkupState()
      }
    }
    result
  }
  catch (e: Throwable) {
    // Logs and rethrows, so callers still see the original failure.
    LOG.warn(decryptString(1025098470 + 4734, -1025098470 - -367, stringKey))
    throw e
  }
  LOG.warn(decryptString(1025098470 + 4733, -1025098470 - 13461, stringKey))
  // Null when a patch was already active on entry.
  return patch
}
