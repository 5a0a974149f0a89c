/*
 * Tracks the editor composites that one client session has open in a project and which one is
 * selected, and answers the file editor manager queries for that client. openFile and
 * openFileAsync check visibility, size and available providers, and bind the file's document. They
 * then, on the EDT, reuse or register a composite, optionally select it, ask the backend host to
 * open it on the client, and publish open events. Selection goes through changeSelection, which
 * updates the selectedComposite flow, focus marks and document history. closeFile and dispose
 * remove composites between before-close and deferred close events. Log text is held in encoded
 * string tables in the companion and decoded lazily into per-table caches.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.ad.v2.AdTheManagerV2
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorComposite
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerKeys
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.FileOpenedSyncListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.fileEditor.impl.IdeDocumentHistoryImpl
import com.intellij.openapi.fileEditor.impl.PrecomputedFlow
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.isTooLarge
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.RdEditorAreaFocusLocation
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.ui.BackendUserFocusHost
import com.jetbrains.rdserver.vfs.bind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.withContext
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Client-scoped manager with one instance per ClientProjectSession, fetched through getInstance.
 * Its state is the composites list, the selectedComposite flow and the editor last marked as
 * focused. Open, close and selection events are published on the project message bus using the
 * project's shared FileEditorManagerEx as the event source.
 */
class GuestFileEditorManager(private val session: ClientProjectSession) : LifetimedService(), ClientFileEditorManager {
  companion object {
    // per-position keys used to unpack the encoded string tables
    private val TABLE_POSITION_KEYS = intArrayOf(18, 42, 113, 86, 78, 79, 75)
    /**
     * Per-position XOR keys for unpacking the lookup table, used like TABLE_POSITION_KEYS. Both
     * arrays hold seven entries, which decodeTable relies on by indexing them with index % 7.
     */
    private val LOOKUP_TABLE_POSITION_KEYS = intArrayOf(1, 89, 6, 72, 33, 68, 26)

    // keys selected by the first character of an encoded string
    private val STRING_KEYS = intArrayOf(
      12, 125, 0, 217, 109, 97, 154, 91, 182, 105,
      112, 92, 23, 99, 151, 255, 25, 146, 68, 147,
      152, 189, 245, 120, 118, 135, 53, 49, 206, 52,
      174, 141, 122, 32, 116, 114, 9, 247, 6, 113,
      24, 136, 20, 144, 95, 212, 18, 128, 70, 158,
      1, 96, 211, 39, 191, 242, 65, 81, 127, 251,
      149, 57, 21, 45, 185, 41, 159, 108, 2, 71,
      98, 131, 179, 239, 46, 63, 198, 43, 156, 85,
      15, 165, 102, 72, 210, 10, 5, 36, 33, 4,
      220, 82, 56, 55, 167, 205, 237, 218, 233, 194,
      235, 248, 186, 163, 166, 196, 187, 93, 66, 208,
      193, 153, 134, 164, 175, 38, 7, 161, 176, 225,
      240, 143, 188, 31, 119, 88, 244, 195, 89, 207,
      130, 13, 48, 246, 35, 231, 106, 229, 64, 124,
      253, 137, 54, 11, 250, 227, 75, 37, 77, 216,
      254, 126, 150, 104, 203, 155, 50, 3, 107, 221,
      226, 236, 230, 184, 47, 59, 241, 157, 83, 101,
      214, 148, 51, 90, 74, 79, 201, 73, 76, 40,
      133, 252, 129, 121, 243, 139, 209, 67, 94, 200,
      42, 138, 29, 87, 44, 19, 171, 219, 173, 62,
      178, 160, 183, 170, 238, 224, 190, 192, 228, 222,
      181, 80, 199, 215, 84, 16, 28, 117, 115, 110,
      197, 162, 111, 204, 22, 172, 78, 123, 232, 249,
      168, 17, 177, 26, 14, 142, 145, 34, 61, 234,
      58, 30, 100, 8, 213, 223, 27, 86, 132, 140,
      202, 69, 169, 60, 180, 103,
    )

    /**
     * Keys for the lookup table, picked by the low byte of an entry's first char, like
     * STRING_KEYS. Both arrays have 256 entries, so any byte value 0..255 is a valid index.
     */
    private val LOOKUP_STRING_KEYS = intArrayOf(
      200, 217, 175, 156, 9, 192, 33, 114, 219, 145,
      83, 185, 102, 221, 151, 97, 137, 178, 154, 184,
      116, 134, 29, 225, 206, 188, 36, 146, 233, 40,
      26, 159, 87, 127, 104, 28, 220, 15, 253, 1,
      204, 227, 250, 122, 223, 47, 131, 92, 113, 195,
      79, 167, 139, 20, 41, 180, 209, 95, 117, 228,
      11, 153, 135, 88, 213, 2, 128, 72, 54, 30,
      39, 179, 157, 108, 7, 193, 8, 10, 129, 165,
      182, 71, 201, 32, 25, 161, 19, 75, 126, 136,
      148, 109, 191, 101, 164, 168, 18, 199, 17, 242,
      59, 163, 58, 6, 215, 80, 49, 169, 229, 89,
      189, 61, 155, 53, 152, 170, 77, 149, 52, 226,
      132, 210, 247, 62, 37, 190, 90, 212, 252, 93,
      232, 238, 81, 218, 241, 181, 120, 106, 198, 74,
      55, 84, 234, 214, 70, 183, 82, 68, 119, 31,
      94, 207, 63, 144, 64, 69, 248, 14, 65, 107,
      245, 111, 125, 23, 143, 12, 4, 158, 42, 76,
      162, 5, 216, 110, 186, 56, 231, 96, 172, 246,
      254, 21, 255, 194, 123, 105, 240, 244, 85, 235,
      208, 35, 173, 222, 203, 115, 236, 50, 174, 124,
      45, 44, 98, 57, 0, 138, 142, 121, 99, 176,
      86, 239, 91, 150, 202, 27, 249, 251, 46, 3,
      73, 237, 160, 197, 211, 16, 177, 60, 78, 66,
      205, 187, 67, 43, 38, 140, 224, 48, 13, 147,
      22, 51, 112, 243, 196, 34, 130, 141, 100, 103,
      230, 133, 24, 171, 118, 166,
    )

    /**
     * Table of encoded log texts built once, when the companion initializes, from two blocks. Its
     * size of 51 must be at least the number of chunks decodeTable produces, or the write into
     * result goes out of bounds.
     */
    private val stringTable: Array<String?> = decodeTable(arrayOf("2\u000aQvnok\u00172\u0002.\u00d7yk\u00f1:\u00f9\u0002+\u0087*\u0016:9{\u0098\u00da\u00ae\u008fH4\u0005n\u00a5\u0091[\u00d4\u00012 >R\u001a\u00d5\u00ba@b5\u000a\u0015\u00dbbF\u00c1\u009f\u0090\u00b9\u00af_\u0090e4\u0022\u00ce8\u00ffT\u00f6XRu\u005c\u00012\u00012\u00012\u00012\u00012\u00012\u0014M\u00d5\u00cb+\u008b/\u0001\u0019\u00c4\u00da\u00ef\u00bf\u00c0zO\u00d9\u00e2~Z\u00cc\u0009\u000bJI6\u000b\u00e3\u00ed\u001eY\u00012\u00012\u000a>~7\u00e8-v\u00e10\u0080\u00f8\u0007\u000d\u00b4\u00f4%\u00f0\u00b8;\u000d mV#\u00e3\u00fd\u0091\u00b7\u00f7h\u00881Y\u0005=xR\u0019\u00cf\u001a&\u00df\u0084\u00a8\u00bd\u00ff\u0084\u0082\u0019\u0002\u0087.\u0008\u00c8c5\u00a1|\u0024\u00c92\u000f\u00e4\u00bdsQ\u000a\u00a7\u009c&\u00e5\u000f\u00b3\u0090J\u00b5\u001b#O\u00e2)\u0080\u00fd\u009c\u00d0i\u0006\u001eb\u00adA\u00d3s|\u008f~!\u00d3\u000f9\u0004\u00f6\u0096U\u00ce\u0088\u0093\u00da\u008b\u00e6\u00a6W+\u000cLs\u00dbz\u00f39zm|]\u00a8\u0006\u0005V\u001a\u0096\u00ac4\u001f\u000d\u0015\u00a5\u00des\u009d\u0088\u00cc\u00ea\u00a5\u00e2R\u00b1\u00ba\u00f8z\u00e3\u00a4\u0019\u00aflw\u00ad\u00d7\u00e8\u00c1\u0001\u0093%a\u00e3'#\u0013\u00a4\u00beL[\u00e6\u0091\u00c0\u0001\u00baNZ\u00af\u0010\u00f3\u00e3\u008f\u00ac\u00ed\u00be\u00f64DVC\u00cbR\u008d\u00a5\u000a\u00d9\u0081B:\u00cd\u00a2hB\u000f\u00e5gL\u00cbB\u0012\u000c\u00bcF:\u00efpi1\u00dd\u0007Sm?\u001e\u0089\u00df\u0014\u000dq\u00f3|\u00f0\u00a6\u00879\u00f8\u00e2\u0081*\u000c\u000d\u0014\u000f\u00ee\u00ff\u00a1.7\u008d|E\u00b2\u00c6\u00b5\u0090\u00d5\u008cR(\u00aa\u00a2.#\u00b2\u0083\u0096\u00ac\u000a\u0019.\u00d9\u00d9\u0008\u0099o>\u008b\u009cwr\u001f\u009e\u00ff\u00f8\u00bc\u00faFIC5J\u00ec\u0082d\u00ed[6\u0094\u001f\u0006\u00cb\u00c4\u0005_\u00e6\u000d\u00a3ZH\u00f4\u00efs\u000d\u00a0\u008c\u00e8zxt@\u000c(\u00b8X,\u0017.\u00e7\u00d6\u00bb'\u0088\u0009\u00d1\u00fd\u00e233\u009cz\u00a0\u00edz\u00b0)M#H\u0095\u00d9\u00ae\u0010\u009e\u00e1I\u00ec\u00e2\u009cfg#W\u0009*XO\u008e\u000c\u0000\u0097\u00012\u00012\u00012\u0022~2\u00cc!\u00b9\u001c\u00d4=\u00de|;i^\u00ca\u001a\u0095\u001f\u00deK\u00c5L\u00fb\u00a5\u00b2u^\u0090(g*\u009d\u00f6\u00dd\u00c2 \u0014\u0087V\u00d7\u0022\u009c\u000b\u00c5\u0002\u008c6\u0001\u008e|E\u008aM\u00c9\u00e0s\u00d3\u0090\u00cb\u00ec\u0088\u008dF\u0000\u0082M\u00b6\u001d\u0015\u0004\u00b4X\u00ec\u0097\u000b\u001c\u0083q%\u00bb#\u0086\u00f5\u00d5\u00a2\u00e0\u00a5y\u00ce`\u00012\u00012\u000bH<~\u0022l\u00be\u008b\u00ea7\u00918\u00012\u0022\u0013D\u00ca\u008bo\u00dd\u00a0\u0017Pv\u00c2\u00c6f;\u00bdQN\u00b50-)\u00999i\u00d6H\u00ba\u0003\u00c8\u00a7\u0092\u00e8\u009eM\u00012\u00012\u000d\u0017\u009c\u00a0\u0008\u00d2\u001d\u009a\u00e9\u001e\u00888\u0017\u0004\u0007\u005cx\u0087nq=*\u0004Y\u009bw\u009e", "D|'\u0000\u0018\u0019\u001dD|'\u0000\u0018\u0019\u001dD|'\u0000\u0018\u0019\u001dD|'\u0000\u0018\u0019\u001dD|'\u0000\u0018\u0019\u001dD|'\u0000\u0018\u0019\u001dD|'\u0000\u0018\u0019\u001dD|'\u0000\u0018\u0019\u001dD|'\u0000\u0018\u0019\u001dD|'\u0000\u0018\u0019\u001dD|'\u0000\u0018\u0019\u001dD|'\u0000\u0018\u0019\u001dD|'\u0000\u0018\u0019\u001dD|'\u0000\u0018"), intArrayOf(7, 96), intArrayOf(32, 86), TABLE_POSITION_KEYS, 51)
    /**
     * Cache parallel to stringTable, where slot i holds the decoded form of entry i after its
     * first use. Later calls skip the XOR pass.
     */
    private val decodedStrings = arrayOfNulls<String>(51)

    /**
     * Encoded table of three entries, built from a single block and used only by
     * decodeLookupString.
     */
    private val lookupStringTable: Array<String?> = decodeTable(arrayOf("c;d*C&x\u001a\u005c\u00e2\u0024\u00f5\u0006\u001b\u00f1\u0005\u00a6\u00e89NoQ\u00e8OP\u000a\u00e9\u00e6\u0005\u0082}\u000d\u00a8\u000a"), intArrayOf(7), intArrayOf(98), LOOKUP_TABLE_POSITION_KEYS, 3)
    /**
     * Cache for lookupStringTable that works the same way as decodedStrings.
     */
    private val decodedLookupStrings = arrayOfNulls<String>(3)

    /**
     * Returns the ClientFileEditorManager service registered for the session, cast to this class.
     * If no service exists it throws IllegalStateException through error(), with a decoded message
     * followed by the session. The cast fails if the registered service is of a different class.
     */
    fun getInstance(session: ClientProjectSession): GuestFileEditorManager =
      (session.getService(ClientFileEditorManager::class.java)
       ?: error(decodeLookupString(661379220 + 15834, -661379220 - 35807, 70870593934660L.toInt()) + session)) as GuestFileEditorManager

    /**
     * Slot is (selector xor key xor a fixed constant) masked to 16 bits, and it must land inside
     * the 51-entry table or the array access throws. The two key bytes come from keyPart xor key.
     * Call sites pass a per-method stringKey as key, so the same selector and keyPart pair gives
     * different slots in different methods.
     */
    private fun decodeString(selector: Int, keyPart: Int, key: Int): String =
      decode(stringTable, decodedStrings, STRING_KEYS, (selector xor key xor 0x5b8d) and 0xffff, keyPart xor key)

    /**
     * Same scheme as decodeString, but it reads the three-entry lookup table with its own constant
     * and key array.
     */
    private fun decodeLookupString(selector: Int, keyPart: Int, key: Int): String =
      decode(lookupStringTable, decodedLookupStrings, LOOKUP_STRING_KEYS, (selector xor key xor 0xffff832b.toInt()) and 0xffff, keyPart xor key)

    // decodes one entry of a string table once and caches the result
    private fun decode(table: Array<String?>, cache: Array<String?>, keys: IntArray, slot: Int, mixedKey: Int): String {
      // A cache hit returns the interned string at once, so each slot is decoded at most once per
      // cache. Two threads may still both decode it and store equal values.
      cache[slot]?.let { return it }
      val chars = table[slot]!!.toCharArray()
      // The shift comes from the key array, indexed by the low byte of the entry's first encoded
      // char.
      val shift = keys[chars[0].code and 0xff]
      // Even positions use the low byte of mixedKey and odd positions use the high byte, each
      // reduced by the shift and wrapped into 0..255. For example, a low byte of 10 with a shift
      // of 30 gives -20, which becomes 236.
      var evenKey = (mixedKey and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (index in chars.indices) {
        if (index % 2 == 0) {
          chars[index] = (chars[index].code xor evenKey).toChar()
          // After each char, the key is rotated right by 3 within 8 bits and XORed with the char
          // just decoded, so every output char depends on all earlier chars of the same parity.
          // For example, a key of 0x01 rotates to 0x20 before the XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
        }
        else {
          chars[index] = (chars[index].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
        }
      }
      // Interned so the cached value and repeated decodes share one String instance.
      val result = String(chars).intern()
      cache[slot] = result
      return result
    }

    // unpacks length-prefixed chunks of the given blocks into a string table
    private fun decodeTable(blocks: Array<String>, firstLengths: IntArray, seeds: IntArray, positionKeys: IntArray, size: Int): Array<String?> {
      // Chunks from all blocks are written in order into one array, and count carries over from
      // block to block.
      val result = arrayOfNulls<String>(size)
      var count = 0
      for (blockIndex in blocks.indices) {
        val block = blocks[blockIndex]
        var start = 0
        // Only the first chunk of each block has its length given from outside. Every later chunk
        // is preceded by one char whose code is that chunk's length.
        var length = firstLengths[blockIndex]
        while (true) {
          val chars = block.substring(start, start + length).toCharArray()
          for (index in chars.indices) {
            // Each char is XORed with the block seed combined with a key chosen by its position
            // within the chunk, and that position restarts at 0 for every chunk.
            chars[index] = (chars[index].code xor (seeds[blockIndex] xor positionKeys[index % 7])).toChar()
          }
          result[count++] = String(chars).intern()
          start += length
          // A block ends when the next start reaches its length. For example, with a first length
          // of 3 in an 8-char block, chunk 0 is chars 0..2. Char 3 holds the next length, say 4,
          // so chunk 1 is chars 4..7, and the loop stops at 8.
          if (start >= block.length) break
          length = block[start].code
          start++
        }
      }
      return result
    }
  }

  /**
   * Copy-on-write list, so loops over it see a snapshot, and removeComposite or registerComposite
   * running during a loop does not throw. A file can appear in several composites when it is
   * opened again without reuseOpen.
   */
  private val composites: CopyOnWriteArrayList<EditorComposite> = CopyOnWriteArrayList()
  /**
   * Currently selected composite, or null. Being a StateFlow, it lets
   * selectedEditorWithProviderFlow follow switches, and removeComposite can clear it atomically
   * with compareAndSet.
   */
  private val selectedComposite = MutableStateFlow<EditorComposite?>(null)
  /**
   * Editor that updateFocusedEditor last recorded. It is kept so the focus mark can be taken off
   * it when selection moves.
   */
  private var selectedEditor: FileEditor? = null

  /**
   * Builds a composite holding editors from every provider that no BackendFileEditorModelCreator
   * extension claims. It returns null, without creating editors, when bind gives no id for the
   * file.
   */
  @RequiresEdt
  private fun registerComposite(file: VirtualFile, providers: List<FileEditorProvider>): EditorComposite? {
    ThreadingAssertions.assertEventDispatchThread()
    // The Long literal is truncated to its low 32 bits by toInt. The result is the key passed to
    // every decodeString call in this method.
    val stringKey = 76277039863953L.toInt()

    val id = bind(file, session.appSession, true) ?: return null
    LOG.info(decodeString(-1579262430 - 39685, -1579262430 - 31827, stringKey) + file.presentableUrl +
             decodeString(-1579262430 - 39684, -1579262430 - 50429, stringKey) + session.clientId)

    // A provider whose lookup or createEditor throws is logged and skipped rather than aborting
    // the whole composite. A provider is also skipped when an extension accepts it, because no
    // editor is created here in that case.
    val elements = providers.mapNotNull { provider ->
      runCatching {
        if (BackendFileEditorModelCreator.EP.findFirstSafe { it.accept(session, file, provider) } == null) {
          val editor = provider.createEditor(session.project, file).apply {
            // Each editor records whether its provider is dumb-aware, which the platform reads
            // while indexing is running.
            putUserData(FileEditorManagerKeys.DUMB_AWARE, DumbService.isDumbAware(provider))
          }
          FileEditorWithProvider(editor, provider)
        }
        else {
          null
        }
      }.getOrLogException(LOG)
    }

    val compositeModelFlow = PrecomputedFlow(EditorCompositeModel(elements), false)
    // The composite's coroutines run in a child of the project-level
    // GuestFileEditorManagerScopeHolder scope.
    val compositeScope = session.project.service<GuestFileEditorManagerScopeHolder>().coroutineScope
      .childScope(decodeString(-1579262430 - 39690, -1579262430 - 33071, stringKey))
    val composite = createComposite(file, compositeScope, compositeModelFlow)
    // The composite is registered in the list before bindComposite, so lookups through
    // getComposite already find it while the host links it to the file id.
    composites += composite
    BackendFileEditorHost.getInstance(session).bindComposite(id, composite)
    return composite
  }

  override fun createComposite(file: VirtualFile, coroutineScope: CoroutineScope, model: Flow<EditorCompositeModel>): EditorComposite {
    return BackendEditorComposite(file, model, session.project, coroutineScope)
  }

  /**
   * Uses getComposite, so if the selected composite shows this file, its editor is returned
   * instead of another copy's.
   */
  override fun getSelectedEditorWithProvider(file: VirtualFile): FileEditorWithProvider? = getComposite(file)?.selectedWithProvider

  override fun getSelectedEditor(): FileEditor? = selectedComposite.value?.selectedWithProvider?.fileEditor
  override fun getSelectedEditorWithProvider(): FileEditorWithProvider? = selectedComposite.value?.selectedWithProvider

  /**
   * flatMapLatest switches to the new composite's selection flow whenever selectedComposite
   * changes. It emits null while nothing is selected.
   */
  override val selectedEditorWithProviderFlow: Flow<FileEditorWithProvider?>
    get() = selectedComposite.flatMapLatest {
      it?.selectedWithProviderFlow ?: flowOf(null)
    }

  /**
   * A guest has at most one selected editor, so the list has zero or one elements.
   * getSelectedFiles below follows the same rule.
   */
  override fun getSelectedEditors(): List<FileEditor> = getSelectedEditor()?.let(::listOf) ?: emptyList()

  /**
   * Returns null when nothing is selected or when the selected editor is not a TextEditor.
   */
  override fun getSelectedTextEditor(): Editor? = (getSelectedEditor() as? TextEditor)?.editor

  override fun getEditors(file: VirtualFile): List<FileEditor> = getEditorsWithProviders(file).map { it.fileEditor }

  /**
   * Prefers the selected composite when it shows this file. Otherwise it returns the earliest
   * registered composite for the file, or null if the file is not open.
   */
  override fun getComposite(file: VirtualFile): EditorComposite? {
    selectedComposite.value?.let {
      if (it.file == file) {
        return it
      }
    }

    return getAllComposites(file).firstOrNull()
  }

  override fun getComposite(editor: FileEditor): EditorComposite? {
    selectedComposite.value?.let {
      // The file is compared first as a cheap test before searching the selected composite's
      // editors. After that, every composite is scanned in registration order.
      if (it.file == editor.file && it.allEditors.contains(editor)) {
        return it
      }
    }
    for (composite in composites) {
      if (composite.allEditors.contains(editor)) {
        return composite
      }
    }
    return null
  }

  override fun getAllComposites(file: VirtualFile): List<EditorComposite> {
    val result = mutableListOf<EditorComposite>()
    for (composite in composites) {
      if (composite.file == file) result.add(composite)
    }
    return result
  }

  /**
   * Returns a copy, so callers can iterate while composites are added or removed.
   */
  override fun getAllComposites(): List<EditorComposite> = composites.toList()

  /**
   * Collects editors from all copies of the file, in composite registration order.
   */
  override fun getEditorsWithProviders(file: VirtualFile): List<FileEditorWithProvider> {
    return getAllComposites(file).flatMapTo(mutableListOf()) { it.allEditorsWithProviders }
  }

  /**
   * Removes one composite and disposes it. It publishes no close events itself, because closeFile
   * and dispose send them around their calls.
   */
  override fun removeComposite(composite: EditorComposite) {
    val stringKey = 99556478723L.toInt()
    LOG.info(decodeString(772264440 - 48499, 772264440 - 40709, stringKey) + composite.file.presentableUrl +
             decodeString(772264440 - 48502, -772264440 + 53320, stringKey) + session.clientId)
    // Selection is cleared only if this exact composite is selected, and the check and clear
    // happen atomically. No selectionChanged event is fired for this.
    selectedComposite.compareAndSet(composite, null)
    composites -= composite
    Disposer.dispose(composite)
  }

  override fun getSelectedFile(): VirtualFile? = selectedComposite.value?.file

  override fun getSelectedFiles(): List<VirtualFile> = getSelectedFile()?.let(::listOf) ?: emptyList()

  /**
   * Does nothing when the file has no composite.
   */
  override fun setSelectedEditor(file: VirtualFile, providerId: String) {
    getComposite(file)?.setSelectedEditor(providerId)
  }

  /**
   * Blocking open. It checks visibility, size and providers, answering FileEditorComposite.EMPTY
   * with a log and, where applicable, a user notification. It binds the document entity, then runs
   * doOpenInEdt on the EDT and waits for the result.
   */
  override fun openFile(file: VirtualFile, options: FileEditorOpenOptions): FileEditorComposite {
    val stringKey = 82294236180321L.toInt()
    LOG.debug { decodeString(-1632214710 + 21401, -1632214710 + 37585, stringKey) + file.canonicalPath }

    // Files this client may not see are refused with a warning only, and no notification is shown.
    if (!ClientPermissionManager.getInstance(session).isVisible(file)) {
      LOG.warn(decodeString(-1632214710 + 21426, 1632214710 - 36334, stringKey) + session.clientId +
               decodeString(-1632214710 + 21427, -1632214710 + 16333, stringKey) + file)
      return FileEditorComposite.EMPTY
    }

    // Too-large files get a notification with a bundle message, and no composite is created.
    if (file.isTooLarge()) {
      LOG.info(decodeString(-1632214710 + 21428, -1632214710 + 37855, stringKey) + file.name +
               decodeString(-1632214710 + 21429, -1632214710 + 23139, stringKey) + session.clientId +
               decodeString(-1632214710 + 21422, 1632214710 - 15558, stringKey) + file.length)
      showUnableToOpenFileNotification(session, file,
                                       SplitBackendBundle.message(decodeString(-1632214710 + 21423, 1632214710 - 28332, stringKey)))
      return FileEditorComposite.EMPTY
    }

    val project = session.project
    val providers = FileEditorProviderManager.getInstance().getProviderList(project, file)
    if (providers.isEmpty()) {
      LOG.info(decodeString(-1632214710 + 21424, -1632214710 + 33286, stringKey) + file +
               decodeString(-1632214710 + 21425, -1632214710 + 11524, stringKey) + session.clientId +
               decodeString(-1632214710 + 21418, -1632214710 + 8713, stringKey))
      showUnableToOpenFileNotification(session, file,
                                       SplitBackendBundle.message(decodeString(-1632214710 + 21419, -1632214710 + 34342, stringKey)))
      return FileEditorComposite.EMPTY
    }

    // The document entity is bound before any editor exists, so editors created in doOpenInEdt
    // find the file's document already registered.
    bindDocEntity(file)

    var compositeElement: FileEditorComposite = FileEditorComposite.EMPTY

    val sharedFileEditorManager = FileEditorManagerEx.getInstanceEx(project)
    // invokeAndWait blocks until the EDT has run doOpenInEdt. compositeElement stays EMPTY only if
    // that call returns EMPTY.
    ApplicationManager.getApplication().invokeAndWait {
      compositeElement = doOpenInEdt(file, options, project, providers, sharedFileEditorManager)
    }
    return compositeElement
  }

  /**
   * Suspending version of openFile with the same checks and order. The visibility check runs
   * inside a read action, providers are fetched asynchronously, and the final step switches to
   * Dispatchers.EDT instead of blocking.
   */
  override suspend fun openFileAsync(file: VirtualFile, options: FileEditorOpenOptions): FileEditorComposite {
    val stringKey = 57973098653682L.toInt()
    LOG.debug { decodeString(-369879540 - 6567, -369879540 - 35794, stringKey) + file.canonicalPath }

    if (!readAction { ClientPermissionManager.getInstance(session).isVisible(file) }) {
      LOG.warn(decodeString(-369879540 - 6568, 369879540 + 22554, stringKey) + session.clientId +
               decodeString(-369879540 - 6569, -369879540 - 28367, stringKey) + file)
      return FileEditorComposite.EMPTY
    }

    if (file.isTooLarge()) {
      LOG.info(decodeString(-369879540 - 6563, -369879540 - 27209, stringKey) + file.name +
               decodeString(-369879540 - 6564, -369879540 - 20271, stringKey) + session.clientId +
               decodeString(-369879540 - 6570, 369879540 + 28862, stringKey) + file.length)
      showUnableToOpenFileNotification(session, file,
                                       SplitBackendBundle.message(decodeString(-369879540 - 6571, -369879540 - 32087, stringKey)))
      return FileEditorComposite.EMPTY
    }

    val project = session.project
    val providers = FileEditorProviderManager.getInstance().getProvidersAsync(project, file)
    if (providers.isEmpty()) {
      LOG.info(decodeString(-369879540 - 6563, -369879540 - 27209, stringKey) + file +
               decodeString(-369879540 - 6564, -369879540 - 20271, stringKey) + session.clientId +
               decodeString(-369879540 - 6572, 369879540 + 10527, stringKey))
      showUnableToOpenFileNotification(session, file,
                                       SplitBackendBundle.message(decodeString(-369879540 - 6573, -369879540 - 31669, stringKey)))
      return FileEditorComposite.EMPTY
    }

    bindDocEntity(file)

    // The shared manager is obtained with serviceAsync and cast to FileEditorManagerEx, which
    // throws if the project's FileEditorManager is of another type.
    val sharedFileEditorManager = project.serviceAsync<FileEditorManager>() as FileEditorManagerEx
    return withContext(Dispatchers.EDT) {
      doOpenInEdt(file, options, project, providers, sharedFileEditorManager)
    }
  }

  /**
   * Core open step, which must run on the EDT because registerComposite asserts it. It returns the
   * existing composite when options.reuseOpen is set and one exists. Otherwise it registers a new
   * copy, even if the file is already open.
   */
  private fun doOpenInEdt(
    file: VirtualFile,
    options: FileEditorOpenOptions,
    project: Project,
    providers: List<FileEditorProvider>,
    sharedFileEditorManager: FileEditorManagerEx,
  ): FileEditorComposite {
    val stringKey = 9456541922148L.toInt()
    val bus = project.messageBus

    val existingComposite = getComposite(file)
    val (composite, isNewComposite) = if (existingComposite != null && options.reuseOpen) {
      existingComposite to false
    }
    else {
      // A null result means bind gave no id. The user is then notified without a custom message
      // and EMPTY is returned.
      val newComposite = registerComposite(file, providers)
      if (newComposite == null) {
        LOG.info(decodeString(-976078290 - 4399, -976078290 + 17703, stringKey) + file +
                 decodeString(-976078290 - 4400, -976078290 - 10211, stringKey) + session.clientId +
                 decodeString(-976078290 - 4449, 976078290 - 6266, stringKey))
        showUnableToOpenFileNotification(session, file)
        return FileEditorComposite.EMPTY
      }

      LOG.info(decodeString(-976078290 - 4450, -976078290 + 13789, stringKey) + options +
               decodeString(-976078290 - 4447, -976078290 - 2929, stringKey) + (existingComposite == null))

      // beforeFileOpened is published only for a newly registered composite, and only after it is
      // in the composites list.
      bus.syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER).beforeFileOpened(sharedFileEditorManager, file)
      newComposite to true
    }

    // Without selectAsCurrent the composite is opened but the current selection stays as it is.
    if (options.selectAsCurrent) {
      setSelectedComposite(composite)
    }

    // The client is asked to open the editor for both reused and new composites.
    BackendFileEditorHost.getInstance(session).requestEditorOpeningOnClient(composite, options)

    IdeDocumentHistory.getInstance(project).onSelectionChanged()

    // open notifications are sent only for a newly registered composite
    if (isNewComposite) {
      // For a new composite, the synchronous opened events go out right away, in this order:
      // FileOpenedSyncListener topic first, then FileEditorManagerListener.fileOpenedSync.
      val elements = composite.allEditorsWithProviders
      bus.syncPublisher(FileOpenedSyncListener.TOPIC).fileOpenedSync(sharedFileEditorManager, file, elements)
      bus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
        .fileOpenedSync(sharedFileEditorManager, file, elements)
      // fileOpened is deferred through the shared manager's notifyPublisher. It is re-checked with
      // isFileOpen, so nothing is sent if every copy was closed in the meantime.
      sharedFileEditorManager.notifyPublisher {
        if (isFileOpen(file)) {
          bus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(sharedFileEditorManager, file)
        }
      }
    }

    return composite
  }

  /**
   * Closes every copy of the file held by this session. Nothing is published when the file has no
   * composite.
   */
  override fun closeFile(file: VirtualFile, closeAllCopies: Boolean) {
    val stringKey = 119070418656689L.toInt()
    LOG.debug { decodeString(1040302590 - 15337, 1040302590 + 2406, stringKey) + file.canonicalPath }

    val composites = getAllComposites(file)
    if (composites.isEmpty()) return

    if (closeAllCopies) {
      // With closeAllCopies, only the first composite is passed to the host's closeFileWithCopies.
      // The local loop below still removes all of them.
      BackendFileEditorHost.getInstance(session).closeFileWithCopies(composites.first())
    }

    val project = session.project
    val fileEditorManager = FileEditorManagerEx.getInstanceEx(project)
    // beforeFileClosed is published before any composite is removed. The finally block queues
    // fileClosed even if a removal throws.
    try {
      project.messageBus.syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER).beforeFileClosed(fileEditorManager, file)

      for (composite in composites) {
        removeComposite(composite)
      }
    } finally {
      fileEditorManager.notifyPublisher {
        // The deferred fileClosed is skipped once this service's lifetime has ended.
        if (!serviceLifetime.isAlive) return@notifyPublisher
        project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(fileEditorManager, file)
      }
    }
  }

  /**
   * True when any composite exists for the file, whether or not it is selected.
   */
  override fun isFileOpen(file: VirtualFile): Boolean = getComposite(file) != null

  /**
   * Does nothing when the composite is already selected. Otherwise it moves selection from the old
   * composite's selected editor to the new one, or to null when composite is null.
   */
  private fun setSelectedComposite(composite: EditorComposite?) {
    if (composite == selectedComposite.value) return

    val oldEditorWithProvider = selectedComposite.value?.selectedWithProvider
    val newEditorWithProvider = composite?.selectedWithProvider

    changeSelection(oldEditorWithProvider, newEditorWithProvider)
  }

  fun changeSelection(oldEditorWithProvider: FileEditorWithProvider?, newEditorWithProvider: FileEditorWithProvider?) {
    // Equal old and new pairs produce no event and no focus change.
    if (oldEditorWithProvider == newEditorWithProvider) return

    val sharedFileEditorManager = FileEditorManagerEx.getInstanceEx(session.project)
    // All work is deferred through notifyPublisher and dropped if the service lifetime has ended
    // by the time it runs.
    sharedFileEditorManager.notifyPublisher {
      if (serviceLifetime.isNotAlive) return@notifyPublisher
      val stringKey = 61600447372281L.toInt()

      val oldEditor = oldEditorWithProvider?.fileEditor
      val newEditor = newEditorWithProvider?.fileEditor
      // The target composite is found from the editor, not taken from the caller. It is null when
      // the editor belongs to no composite of this session.
      val newSelectedComposite = newEditor?.let { getComposite(it) }
      // Focus marks move before the selection check below, so they follow newEditor even if the
      // selection is later not committed.
      updateFocusedEditor(newEditor)

      // The executeAsCommandIf helper is passed session.isController as its condition.
      executeAsCommandIf(session.isController) {
        LOG.info(decodeString(2026473270 - 50908, -2026473270 + 63690, stringKey) + session.clientId +
                 decodeString(2026473270 - 50907, 2026473270 - 65098, stringKey) + oldEditor +
                 decodeString(2026473270 - 50930, 2026473270 - 44517, stringKey) + newEditor)
        if (newEditorWithProvider != null && newSelectedComposite != null) {
          newSelectedComposite.setSelectedEditor(newEditorWithProvider)
        }
        val resultedNewSelection = newSelectedComposite?.selectedWithProvider

        // Selection is committed and announced only if the composite really shows the requested
        // editor. For example, when newEditorWithProvider is null, both sides are null, so
        // selectedComposite becomes null and a selectionChanged event with a null new editor is
        // still published.
        if (resultedNewSelection == newEditorWithProvider) {
          selectedComposite.value = newSelectedComposite

          val event = FileEditorManagerEvent(sharedFileEditorManager, oldEditorWithProvider, newEditorWithProvider)
          session.project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).selectionChanged(event)

          (IdeDocumentHistory.getInstance(session.project) as IdeDocumentHistoryImpl).onSelectionChanged()
        }
      }
    }
  }

  /**
   * Going through a set removes files opened in several copies. Kotlin's mutableSetOf keeps the
   * order in which files first appear.
   */
  override fun getAllFiles(): List<VirtualFile> = composites.mapTo(mutableSetOf()) { it.file }.toList()

  /**
   * Includes the editors of every copy, so an editor list can contain several editors for the same
   * file.
   */
  override fun getAllEditors(): List<FileEditor> {
    val result = mutableListOf<FileEditor>()
    for (composite in composites) {
      result.addAll(composite.allEditors)
    }
    return result
  }

  /**
   * Clears the selection fields without firing selectionChanged, then closes each composite. For
   * each one it publishes beforeFileClosed, removes it, and queues fileClosed.
   */
  override fun dispose() {
    LOG.debug(decodeString(-2107343460 + 44396, -2107343460 + 47503, 12693816045742L.toInt()))

    selectedComposite.value = null
    selectedEditor = null

    // The copy-on-write iterator walks a snapshot, so removeComposite changing the list during the
    // loop neither throws nor skips entries.
    val iterator = composites.iterator()
    while (iterator.hasNext()) {
      val composite = iterator.next()
      val fileEditorManager = FileEditorManagerEx.getInstanceEx(session.project)
      session.project.messageBus.syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER).beforeFileClosed(fileEditorManager, composite.file)

      removeComposite(composite)

      fileEditorManager.notifyPublisher {
        // A deferred fileClosed is dropped if the project is already disposed when it runs.
        if (session.project.isDisposed) return@notifyPublisher
        session.project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
          .fileClosed(fileEditorManager, composite.file)
      }
    }
  }

  /**
   * Re-applies the focus mark to the current selectedEditor. It removes the mark when the editor
   * area has lost focus and sets it again when it has focus.
   */
  fun updateFocusedEditor() {
    updateFocusedEditor(selectedEditor)
  }

  /**
   * The previous editor is always unmarked and replaced, even when the editor area is not focused.
   * The new one is marked only while this client's focus is in the editor area.
   */
  private fun updateFocusedEditor(newSelectedEditor: FileEditor?) {
    markAsFocused(selectedEditor, false)
    selectedEditor = newSelectedEditor

    if (!isEditorAreaFocused()) return

    markAsFocused(newSelectedEditor, true)
  }

  private fun isEditorAreaFocused(): Boolean = BackendUserFocusHost.getInstance(session).currentFocus is RdEditorAreaFocusLocation

  /**
   * Null is ignored. A TextEditor also has its inner content component marked, besides its outer
   * component.
   */
  private fun markAsFocused(editor: FileEditor?, focused: Boolean) {
    if (editor == null) return
    UIUtil.markAsFocused(editor.component, focused)
    if (editor !is TextEditor) return
    UIUtil.markAsFocused(editor.editor.contentComponent, focused)
  }

  /**
   * Registers a callback that produces a backend document id for the file's document through
   * BackendDocumentHost. The callback's argument is cast to Document and throws if it is anything
   * else.
   */
  private fun bindDocEntity(file: VirtualFile) {
    AdTheManagerV2.getInstance().bindBackendDocEntity(file) {
      BackendDocumentHost.getInstance(session.appSession).createId(it as Document)
    }
  }
}
