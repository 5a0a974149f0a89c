/*
 * Gathers diagnostic logs on the backend into one temporary zip and, on request, sends that zip to
 * a client session. getLogsFromBackend is the entry point: it asks for consent unless the session
 * is the owner, calls collectLogsBackend, and then gives the file to the session's transmission
 * host, which deletes it once the send ends. collectLogsBackend can first pull archives from the
 * other remote client sessions concurrently; archiveUserLogs merges those into the backend zip.
 * Message keys, file names and log texts come from decodeString or DialogStrings.decode, which
 * decode packed tables on demand and cache each string after first use.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.CommonBundle
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.IdeBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.coroutines.mapConcurrent
import com.intellij.platform.util.progress.indeterminateStep
import com.intellij.platform.util.progress.reportProgress
import com.intellij.remoteDev.util.addAllFromZip
import com.intellij.util.application
import com.intellij.util.io.Compressor
import com.intellij.util.text.UniqueNameGenerator
import com.jetbrains.codeWithMe.model.FingerprintsData
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.diagnostics.LogTransmissionException
import com.jetbrains.rd.platform.codeWithMe.diagnostics.deleteTempDirectory
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope

// Unpacks XOR-masked strings from packed blobs; every entry after the first one of a blob is prefixed with its length.
private fun unpackStrings(count: Int, blobs: Array<String>, firstLengths: IntArray, blobKeys: IntArray,
                          mask: IntArray): Array<String?> {
  // Holds count entries; if the blobs contain fewer entries the rest stay null, and if they
  // contain more the write past the end throws.
  val strings = arrayOfNulls<String>(count)
  var next = 0
  for (blobIndex in blobs.indices) {
    val blob = blobs[blobIndex]
    var start = 0
    // Only the first entry's length comes from firstLengths; every later entry's length is read
    // from the character just before it.
    var length = firstLengths[blobIndex]
    while (true) {
      val chars = blob.substring(start, start + length).toCharArray()
      for (i in chars.indices) {
        // i restarts at 0 for each entry, so the 7-element mask cycles per entry; for example,
        // character 9 uses mask[2], combined with that blob's key.
        chars[i] = (chars[i].code xor (blobKeys[blobIndex] xor mask[i % 7])).toChar()
      }
      strings[next++] = String(chars).intern()
      start += length
      // A blob ends exactly after its last entry, so reaching its length ends that blob and moves
      // on to the next one.
      if (start >= blob.length) break
      // The prefix character's code is taken as the length, so an entry can hold at most 65535
      // characters.
      length = blob[start].code
      start++
    }
  }
  return strings
}

// Decodes an unpacked string on first use and caches the result.
private fun decryptString(encrypted: Array<String?>, decrypted: Array<String?>, substitution: IntArray, salt: Int,
                          slot: Int, seed: Int, key: Int): String {
  // The 16-bit index must fall below the size of both arrays, or the lookup throws; the salt lets
  // each table use its own slot numbering.
  val index = (slot xor key xor salt) and 0xffff
  decrypted[index]?.let { return it }
  // A slot that unpackStrings left null fails here with a NullPointerException.
  val chars = encrypted[index]!!.toCharArray()
  // The low byte of the first stored character selects the shift, so the substitution table needs
  // entries for all of 0..255.
  val shift = substitution[chars[0].code and 0xff]
  val mixed = seed xor key
  // The even key comes from the low byte of seed xor key and the odd key from the next byte, each
  // reduced by shift and wrapped into 0..255; for example, 10 - 30 = -20 becomes 236.
  var evenKey = (mixed and 0xff) - shift
  if (evenKey < 0) evenKey += 256
  var oddKey = ((mixed and 0xffff) ushr 8) - shift
  if (oddKey < 0) oddKey += 256
  for (i in chars.indices) {
    if (i % 2 == 0) {
      chars[i] = (chars[i].code xor evenKey).toChar()
      // After each even character the key is rotated right by 3 within 8 bits and mixed with the
      // decoded character, so each decoded character depends on all earlier ones of the same
      // parity.
      evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
    }
    else {
      chars[i] = (chars[i].code xor oddKey).toChar()
      oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
    }
  }
  val result = String(chars).intern()
  // Caching means each slot is decoded only once, however often it is requested.
  decrypted[index] = result
  return result
}

/**
 * Shift table for decodeString, indexed by a byte value.
 */
private val STRING_SUBSTITUTION = intArrayOf(
  188, 112, 142, 164, 82, 177, 26, 92, 243, 230,
  196, 125, 12, 171, 244, 218, 184, 238, 59, 235,
  77, 198, 149, 242, 107, 219, 52, 41, 229, 73,
  135, 88, 148, 68, 144, 55, 147, 195, 121, 113,
  71, 130, 96, 249, 163, 24, 49, 153, 119, 120,
  173, 22, 51, 223, 234, 150, 162, 54, 154, 207,
  253, 94, 69, 48, 70, 11, 193, 200, 133, 197,
  228, 175, 29, 110, 35, 160, 212, 254, 138, 178,
  191, 247, 216, 23, 95, 46, 42, 75, 226, 134,
  186, 50, 19, 81, 233, 199, 76, 213, 225, 84,
  241, 43, 4, 103, 211, 217, 187, 117, 204, 139,
  34, 14, 111, 251, 203, 2, 87, 7, 78, 157,
  8, 97, 80, 63, 21, 143, 122, 74, 106, 83,
  156, 39, 176, 10, 114, 126, 86, 182, 28, 116,
  16, 155, 206, 118, 61, 132, 32, 224, 44, 64,
  232, 33, 202, 255, 99, 18, 170, 124, 67, 25,
  38, 60, 0, 27, 3, 152, 140, 30, 58, 209,
  45, 179, 100, 205, 5, 101, 9, 1, 17, 141,
  161, 201, 215, 180, 192, 174, 98, 31, 222, 137,
  108, 66, 104, 56, 37, 15, 13, 85, 91, 90,
  79, 127, 166, 169, 89, 172, 47, 167, 189, 250,
  245, 65, 181, 220, 128, 72, 129, 252, 231, 210,
  168, 190, 183, 248, 40, 159, 93, 53, 115, 102,
  105, 158, 146, 6, 145, 57, 240, 36, 165, 185,
  237, 236, 214, 239, 246, 208, 221, 227, 109, 123,
  194, 62, 131, 151, 136, 20)

/**
 * Unpacked once when the file's properties are initialized; each entry is decoded only when first
 * requested.
 */
private val encryptedStrings = unpackStrings(24, arrayOf("HLdd \u00f7\u00be\u00da\u000dN\u0095\u001b\u000f\u0009\u00b0b\u00ee\u0099o\u0022\u009ag\u009b\u0009B\u001bY\u00bc\u0008\u00f3\u00ebL\u00a7\u00ed\u0001q\u0014\u0002x\u0086n\u00b5\u00c7\u00d7\u00cb\u00d5\u0089\u00e8\u00edo^\u0085\u0012Z\u0013\u0091\u0006\u0009S\u00ce\u0000\u0099l0\u009f\u001e\u00eb\u000fc7?\u007f\u00a0aa2\u0000\u009av#w\u0022\u00c3\u0001\u00cd\u0004\u00b8\u005c\u00e9x\u0001q\u001b1\u00cbK\u0094\u00c5\u00e9\u0002\u0019\u009a6g\u0014Q\u00e8{\u005c\u008a\u0013Y\u0091\u00cd\u008d\u00c6h\u00ea\u00d79\u0001q\u0001q\u0001q\u0001q\u0001q\u001e\u00d1\u00d8\u00a1\u008cI\u008152\u0004\u00e0\u00d7\u000b\u000cz\u009b\u0024\u00b2\u001d\u0084z\u00fa\u0094\u0013\u00a5R\u0019t\u00a4R\u00df\u00027\u00ba\u0022\u00e5\u0015b\u00e5\u00bb[\u00c0W/\u00da\u00ccB\u00a7\u00f8'\u00d0\u00b7\u00cf\u00e0\u00c1j/\u00f2\u00b1\u00f4\u00d1J\u0082k\u0083\u00b9{\u0013d\u000d\u0008zk\u000f\u0001\u00e22D^Q\u001a\u00f4\u0093\u0001q\u0022+\u0082\u00fe\u00c7\u00a2\u00e8H\u001f\u00abE\u0022\u00bf\u00b2\u00ecL\u00f6HG\u00c0+O\u00b4A\u00993\u00eco\u0024\u00ec(D\u00f8R{\u0001q\u001eC\u00ce\u00af*\u0003\u0098\u00f3\u0009\u00bd\u00e0\u0082\u00d2\u0080\u00b9\u00e3\u00adK\u0080\u00db\u00ce\u0008\u00b6C\u00c3\u0095\u00fe\u00d6k7)\u001a\u0096M\u00bfD[\u00f3\u00d1Z\u00e0^\u0024\u0015\u00ac\u000e\u0083\u00a6S\u00ceP\u00f3\u00dev\u00976\u00c2k", "1O\u0012\u0017V?w1O\u0012\u0017V?w1O\u0012\u0017V?w1O\u0012\u0017V?w1O\u0012\u0017"), intArrayOf(34, 32), intArrayOf(110, 46),
                                             intArrayOf(31, 97, 60, 57, 120, 17, 89))
/**
 * Decode cache, the same size as the unpacked table and filled per slot by decryptString.
 */
private val decryptedStrings = arrayOfNulls<String>(24)

/**
 * Binds the file-level tables and salt, so callers pass only the slot, seed and key.
 */
private fun decodeString(slot: Int, seed: Int, key: Int): String =
  decryptString(encryptedStrings, decryptedStrings, STRING_SUBSTITUTION, 0x323e, slot, seed, key)

// Strings of the log collection dialog, unpacked on first use.
private object DialogStrings {
  // Separate shift table and salt for the dialog strings, so their slot numbers are independent of
  // decodeString's.
  private val substitution = intArrayOf(
    211, 10, 71, 255, 1, 226, 239, 185, 121, 150,
    91, 63, 143, 192, 9, 37, 38, 186, 65, 216,
    40, 245, 217, 14, 176, 64, 105, 215, 235, 146,
    124, 167, 54, 154, 172, 201, 120, 123, 228, 97,
    233, 39, 247, 47, 61, 214, 212, 204, 67, 140,
    194, 155, 109, 175, 223, 230, 202, 244, 66, 78,
    145, 253, 87, 164, 246, 147, 184, 231, 219, 238,
    17, 242, 195, 114, 162, 49, 206, 70, 62, 12,
    189, 240, 119, 57, 142, 41, 149, 43, 138, 27,
    205, 56, 102, 73, 29, 225, 153, 134, 92, 99,
    160, 203, 42, 33, 243, 208, 166, 51, 76, 11,
    103, 144, 213, 129, 74, 139, 81, 131, 157, 171,
    31, 118, 250, 21, 2, 95, 210, 108, 232, 86,
    84, 249, 174, 227, 187, 132, 44, 218, 193, 136,
    222, 234, 16, 135, 113, 251, 116, 77, 28, 117,
    36, 112, 177, 68, 20, 141, 137, 58, 13, 25,
    161, 179, 163, 53, 130, 32, 180, 3, 59, 236,
    115, 128, 98, 196, 125, 229, 254, 72, 106, 241,
    165, 190, 252, 159, 197, 107, 237, 69, 45, 183,
    200, 170, 93, 8, 52, 80, 173, 7, 126, 50,
    75, 178, 100, 188, 207, 198, 88, 191, 133, 6,
    168, 35, 199, 23, 169, 5, 34, 152, 104, 221,
    111, 24, 79, 55, 30, 0, 18, 248, 151, 156,
    158, 181, 82, 90, 60, 220, 127, 224, 122, 110,
    19, 4, 209, 48, 94, 85, 26, 148, 96, 46,
    15, 83, 22, 89, 101, 182)

  // Unpacked when DialogStrings is first accessed, which happens only when the consent dialog is
  // shown.
  private val encrypted = unpackStrings(4, arrayOf("8h'?,yN8h'?,yN8h'?,yN8h'?,yN8h'?,yN8h'?,yN8h'?,", "u\u0089\u00ea\u00c6Z-\u00c1\u00b9\u00faI:pN\u0000\u0096\u00f6\u0091r\u00ba\u00b0\u00f5ht1\u0018n\u00b7\u0089\u00016\u00d5L\u00bfG\u00b4\u001f,_\u001f\u008a\u0018\u008d\u005cr\u009b\u00ec\u000dW\u009d\u0018v\u009b\u008a\u0084Ve@\u00bf\u00da`+\u00bc\u0082\u001dzl\u00feE\u00d2\u00c9\u00d9G\u00f1\u00d4"), intArrayOf(47, 24), intArrayOf(80, 21),
                                        intArrayOf(104, 56, 119, 111, 124, 41, 30))
  private val decrypted = arrayOfNulls<String>(4)

  fun decode(slot: Int, seed: Int, key: Int): String =
    decryptString(encrypted, decrypted, substitution, 0x2b46, slot, seed, key)
}

/**
 * Logger keyed by BackendDiagnosticsHost, so these messages appear under that class's category.
 */
private val logger = Logger.getInstance(BackendDiagnosticsHost::class.java)

/**
 * Returns a temporary zip that the caller owns and must delete; client logs are fetched first, so
 * the backend archive can merge them in.
 */
suspend fun collectLogsBackend(project: Project?, collectClientLogs: Boolean): File {
    // toInt keeps only the low 32 bits of the literal; that value is the shared key for every
    // decodeString call in this function.
    val stringKey = 62116728363236L.toInt()
    // Client collection runs under a cancellable progress; when collectClientLogs is false, the
    // archive gets an empty list.
    val userLogs = if (collectClientLogs) withProgress(project, IdeBundle.message(decodeString(-1383634214, -1383645285, stringKey)), cancellable = true) { collectClientLogs() } else emptyList()
    val isUnattendedMode = UnattendedHostManager.getInstance().isUnattendedMode
    // The file name caption differs in unattended mode.
    val logsCaption = if (isUnattendedMode) decodeString(-1383634216, -1383644180, stringKey) else decodeString(-1383634215, -1383635394, stringKey)
    val date = SimpleDateFormat(decodeString(-1383634210, -1383652286, stringKey)).format(Date())
    val archivePrefix = "$logsCaption${decodeString(-1383634209, -1383649909, stringKey)}$date"
    // The name is built from caption, separator and formatted timestamp; the flag passed to
    // createTempFile asks for deletion on JVM exit as well.
    val zippedLogsFile = FileUtil.createTempFile(archivePrefix, decodeString(-1383634212, 1383657602, stringKey), true)
    // Unlike client collection, archiving cannot be cancelled from the progress UI.
    withProgress(project, IdeBundle.message(decodeString(-1383634222, 1383638162, stringKey)), cancellable = false) {
        // Compression does blocking file I/O, so it runs on the I/O dispatcher.
        withContext(Dispatchers.IO) {
            archiveLogs(project, zippedLogsFile, userLogs)
        }
    }
    return zippedLogsFile
}

/**
 * With a project, progress is shown in the background UI; without one, the action runs in a plain
 * coroutineScope with no indicator.
 */
private suspend fun <T> withProgress(project: Project?,
                                     title: String,
                                     cancellable: Boolean,
                                     action: suspend CoroutineScope.() -> T): T =
  if (project != null) withBackgroundProgress(project, title, cancellable, action) else coroutineScope(action)

/**
 * Each triple holds an optional client zip, the client name and an optional error; an entry can
 * carry both a zip and an error.
 */
internal fun archiveUserLogs(userLogs: List<Triple<File?, String, String?>>,
                              prefixGenerator: UniqueNameGenerator,
                              compressor: Compressor.Zip) {
  val stringKey = 132291066956416L.toInt()
  for ((zipFile, clientName, error) in userLogs) {
    // Sanitized names pass through the shared generator, so two clients with the same name get
    // distinct folders in the archive.
    val prefix = prefixGenerator.generateUniqueName(FileUtil.sanitizeFileName(clientName))
    if (zipFile != null) {
      compressor.addAllFromZip(zipFile.toPath(), prefix)
      // The client zip is deleted right after its entries are copied, so it cannot be merged
      // twice.
      zipFile.toPath().deleteTempDirectory()
    }
    if (error != null) {
      logger.error(decodeString(1779284144, -1779280244, stringKey) + clientName + decodeString(1779284145, 1779299296, stringKey) + error)
    }
  }
}

/**
 * Reads the project fingerprint file and keeps only each claimed entry's fingerprint value.
 */
fun getFingerprints(): FingerprintsData {
  val fingerprintJsonManager = FingerprintJsonManager()
  return FingerprintsData(fingerprintJsonManager
                            .getFingerprints(fingerprintJsonManager.getProjectFingerprintFilePath(), isProject = true)
                            .map { claimedFingerprint -> claimedFingerprint.fingerprint })
}

/**
 * Returns null when the user declines or when collecting or starting the send fails; failures are
 * only logged.
 */
suspend fun getLogsFromBackend(projectId: RdProjectId?, session: ClientAppSession): LogFileData? {
  val stringKey = 86504624439037L.toInt()

  logger.info(decodeString(-311882541, 311861241, stringKey))

  val clientDescription = session.name
  if (!askForLogCollection(projectId, session, clientDescription)) return null

  val logPath = try {
    val project = projectId?.toProject()
    // Passing true makes the archive include the other remote clients' logs too.
    collectLogsBackend(project, true)
  } catch (e: Throwable) {
    logger.warn(decodeString(-311882544, 311859243, stringKey), e)
    return null
  }

  try {
    // The transmission host is obtained on the EDT.
    val transmissionHost = withContext(Dispatchers.EDT) {
      BackendDiagnosticsHost.getInstance(session).transmissionHost(session)
    }
    // The random UUID identifies this transfer; the returned LogFileData repeats name and uuid so
    // the receiver can match the incoming file.
    val request = FileTransmissionRequest(decodeString(-311882542, -311868017, stringKey), UUID.randomUUID())
    // The handler runs whether the send succeeds or fails, so the temp zip is always removed; this
    // function returns without waiting for the send.
    transmissionHost.sendFileAsync(logPath, request).handleAsync { _, _ ->
      logPath.toPath().deleteTempDirectory()
    }
    return LogFileData(request.name, request.uuid)
  }
  catch (e: Throwable) {
    logger.warn(decodeString(-311882544, 311859243, stringKey), e)
    return null
  }
}

private suspend fun askForLogCollection(projectId: RdProjectId?, session: ClientAppSession, clientDescription: String): Boolean {
  // The owner is not asked; every other session triggers the confirmation dialog.
  if (session.isOwner) return true

  // The dialog runs on the EDT under the local client id rather than the requesting session's.
  return withContext(Dispatchers.EDT + ClientId.localId.asContextElement()) {
    writeIntentReadAction {
      val stringKey = 134843326037731L.toInt()
      val project = projectId?.toProject()
      // The message is filled with the requesting client's name and the backend log directory.
      val answer = Messages.showOkCancelDialog(project,
                                               SplitBackendBundle.message(DialogStrings.decode(-1467198044, -1467205626, stringKey), clientDescription, PathManager.getLogPath()),
                                               PlatformSplitBundle.message(DialogStrings.decode(-1467198041, 1467200940, stringKey)),
                                               SplitBackendBundle.message(DialogStrings.decode(-1467198042, -1467195315, stringKey)),
                                               CommonBundle.getCancelButtonText(), Messages.getWarningIcon())

      // Only OK counts as consent; Cancel or closing the dialog returns false.
      answer == Messages.OK
    }
  }
}

/**
 * Gathers remote sessions from every project of the current session; distinct collapses a client
 * present in several projects into one app session.
 */
private suspend fun collectClientLogs(): List<Triple<File?, String, String?>> {
  val currentSession = ClientSessionsUtil.getCurrentSession(application)
  // When the current session is local this stays null, which matches no remote session, so none is
  // excluded.
  val currentClientIdForThisSession = if (currentSession.isRemote) currentSession.clientId else null

  val sessions = currentSession.projectSessions.flatMap {
    ClientSessionsManager.getProjectSessions(it.project, ClientKind.REMOTE)
  }.filterNot {
    it.clientId == currentClientIdForThisSession
  }.map {
    it.appSession
  }.distinct()

  // The progress is sized to the session count, and each session's logs are collected
  // concurrently; with no sessions, an empty list results.
  return reportProgress(sessions.size) { reporter ->
    sessions.mapConcurrent { session ->
      collectSessionLogs(reporter, session)
    }
  }.toList()
}

internal suspend fun getLogsFromClient(session: ClientAppSession): File? {
  val stringKey = 77590524388156L.toInt()
  val host = BackendDiagnosticsHost.getInstance(session)

  val clientDescription = session.name
  // A missing log request from the host becomes a LogTransmissionException instead of a null
  // result.
  val request = host.getLog() ?: throw LogTransmissionException(decodeString(1940181271, 1940174127, stringKey))

  // The transfer runs as one indeterminate step under the caller's progress reporter.
  return indeterminateStep(IdeBundle.message(decodeString(1940181268, -1940181751, stringKey))) {
    request.transmitLog(clientDescription, session)
  }
}
