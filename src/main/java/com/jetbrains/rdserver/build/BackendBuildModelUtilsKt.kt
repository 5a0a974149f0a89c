/*
 * Converts IntelliJ build events into rd protocol models, turning each event, build, parent and
 * descriptor identity into a Long via the project's ThreadSafeIdHolder service. The public
 * BuildEvent.toProtocolModel extension picks a model class by event type and delegates to private
 * overloads for descriptors, results, message kinds and file positions. A string table is built
 * once, at file initialisation, by unpackBlob. decodeString then decodes entries from it on demand
 * and caches them. Its only use here is the error text that logIfNull logs when a MessageEvent has
 * no parent id.
 */
package com.jetbrains.rdserver.build

import com.intellij.build.BuildDescriptor
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FileNavigatable
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.EventResult
import com.intellij.build.events.FailureResult
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.FinishEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.OutputBuildEvent
import com.intellij.build.events.ProgressBuildEvent
import com.intellij.build.events.SkippedResult
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.events.StartEvent
import com.intellij.build.events.SuccessResult
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.jetbrains.rd.ide.model.BuildDescriptorModel
import com.jetbrains.rd.ide.model.BuildEventModel
import com.jetbrains.rd.ide.model.BuildResultKindModel
import com.jetbrains.rd.ide.model.FilePositionModel
import com.jetbrains.rd.ide.model.FinishBuildEventModel
import com.jetbrains.rd.ide.model.FinishEventModel
import com.jetbrains.rd.ide.model.MessageEventKind
import com.jetbrains.rd.ide.model.MessageEventModel
import com.jetbrains.rd.ide.model.OutputBuildEventModel
import com.jetbrains.rd.ide.model.PlainBuildEventModel
import com.jetbrains.rd.ide.model.ProgressBuildEventModel
import com.jetbrains.rd.ide.model.StartBuildEventModel
import com.jetbrains.rd.ide.model.StartEventModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.codeWithMe.ThreadSafeIdHolder

// Per-position mask applied while unpacking the encoded string blobs
private val BLOB_MASK = intArrayOf(55, 35, 18, 58, 112, 104, 14)

// Encoded string table, unpacked from two length-prefixed blobs
private val encodedStrings: Array<String?> = arrayOfNulls<String>(18).also { strings ->
  val count = unpackBlob("GSbJ\u0000\u0018", 6, 112, strings, 0)
  // The second blob is written starting at the slot count returned by the first call, so both
  // blobs fill one 18-slot array without overlap.
  unpackBlob("\u00226\u0007/e}\u001b\u00226\u0007/e}\u001b\u00226\u0001\u0022\u0001\u0022\u0001\u0022\u0001\u0022\u0001\u0022\u0001\u0022\u0001\u0022\u0001\u0022\u0001\u0022\u0001\u0022\u0001\u0022\u0001\u0022\u0001\u0022\u0001\u0022\u0001\u0022\u0024\u00bf\u001d\u009cbDi\u00bc3\u0082A>\u00ef\u00fd\u00816E\u00c4\u00f2\u00a7\u00ba9\u00f2\u00d9\u00b1\u0080\u001f^\u00e9\u00c5\u00fb\u00ac\u00f2c\u0097\u0014\u00c8", 16, 21, strings, count)
}

// Cache of already decoded strings, indexed like encodedStrings
private val decodedStrings = arrayOfNulls<String>(18)

// Substitution table selecting the initial shift from the first encoded char
private val KEY_TABLE = intArrayOf(
  145, 233, 36, 147, 139, 34, 50, 40, 28, 101, 151, 206, 54, 138, 216, 240,
  14, 27, 184, 137, 98, 105, 215, 103, 6, 148, 132, 194, 201, 113, 198, 156,
  111, 165, 31, 21, 228, 124, 119, 93, 49, 106, 114, 188, 30, 53, 209, 108,
  186, 117, 130, 241, 91, 62, 207, 7, 254, 193, 121, 2, 178, 72, 238, 251,
  3, 158, 12, 92, 69, 37, 116, 8, 229, 222, 164, 26, 140, 163, 16, 185,
  176, 57, 179, 125, 71, 118, 205, 127, 75, 217, 58, 248, 195, 155, 5, 1,
  89, 13, 214, 211, 237, 73, 33, 153, 25, 244, 109, 166, 143, 35, 18, 85,
  200, 157, 70, 189, 249, 110, 250, 202, 135, 120, 172, 68, 159, 169, 232, 177,
  226, 224, 122, 245, 129, 82, 80, 208, 236, 150, 42, 191, 212, 173, 96, 32,
  61, 181, 231, 128, 210, 9, 76, 220, 45, 41, 160, 52, 123, 115, 43, 38,
  44, 86, 94, 83, 104, 203, 167, 227, 19, 79, 133, 100, 243, 88, 174, 134,
  131, 221, 22, 253, 136, 255, 218, 196, 4, 180, 171, 234, 141, 74, 204, 152,
  90, 0, 112, 142, 107, 56, 55, 247, 213, 246, 239, 39, 223, 170, 63, 20,
  67, 242, 192, 144, 77, 99, 95, 60, 66, 252, 199, 97, 65, 187, 46, 48,
  84, 47, 17, 161, 24, 126, 190, 162, 175, 87, 78, 230, 149, 15, 235, 197,
  81, 11, 51, 146, 59, 102, 154, 183, 182, 64, 225, 10, 29, 168, 23, 219
)

// Splits a blob into entries; each entry after the first is preceded by a char holding its length
private fun unpackBlob(blob: String, firstLength: Int, key: Int, strings: Array<String?>, start: Int): Int {
  // Each call fills slots from start onward and returns the next free slot.
  var count = start
  var length = firstLength
  // Starting at -1 lets the increment at the top of the loop land on 0 for the first entry, which
  // has no length prefix. For later entries, the same increment steps past the length char.
  var index = -1
  while (true) {
    index++
    val chars = blob.substring(index, index + length).toCharArray()
    for (j in chars.indices) {
      // The mask index restarts at 0 for every entry, because j counts within the current entry,
      // so the mask repeats every seven chars of that entry.
      chars[j] = (chars[j].code xor (key xor BLOB_MASK[j % 7])).toChar()
    }
    strings[count++] = String(chars).intern()
    // This moves index onto the length char of the next entry. For example, with firstLength 6 and
    // a 6-char blob, index becomes 6, which equals the blob length, so the call returns start + 1.
    index += length
    if (index >= blob.length) {
      return count
    }
    // The length is taken as the raw char code and is not masked.
    length = blob[index].code
  }
}

private fun decodeString(index: Int, seed: Int, key: Int): String {
  // The slot is reduced to 16 bits and must come out between 0 and 17, otherwise the array access
  // throws.
  val slot = (index xor key xor 0x32d3) and 0xffff
  // A cached result is returned as is, so each slot is decoded at most once per successful call
  // sequence.
  decodedStrings[slot]?.let { return it }
  val chars = encodedStrings[slot]!!.toCharArray()
  // Only the low byte of the first encoded char selects the shift, which keeps the lookup inside
  // the 256-entry table.
  val shift = KEY_TABLE[chars[0].code and 0xff]
  val mixed = seed xor key
  // The even-position key starts from the low byte of seed xor key minus the shift, wrapped into
  // 0..255. For example, a low byte of 10 and a shift of 20 give -10 + 256 = 246.
  var even = (mixed and 0xff) - shift
  if (even < 0) {
    even += 256
  }
  // The odd-position key starts from the second byte, wrapped in the same way.
  var odd = ((mixed and 0xffff) ushr 8) - shift
  if (odd < 0) {
    odd += 256
  }
  for (j in chars.indices) {
    if (j % 2 == 0) {
      chars[j] = (chars[j].code xor even).toChar()
      // After each char is decoded, its key is rotated right by 3 within 8 bits and mixed with the
      // decoded char. Each key therefore depends on all earlier chars of the same parity.
      even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
    } else {
      chars[j] = (chars[j].code xor odd).toChar()
      odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
    }
  }
  // The decoded string is interned and stored in the cache slot before it is returned.
  val decoded = String(chars).intern()
  decodedStrings[slot] = decoded
  return decoded
}

/**
 * Any object used as an id is mapped to a Long by the project-level ThreadSafeIdHolder service.
 */
private fun getIdFrom(project: Project, value: Any): Long =
  project.service<ThreadSafeIdHolder>().getId(value)

/**
 * A position is returned only for a FileNavigatable whose descriptor has a file. Any other
 * navigatable, a null descriptor or a null file yields null.
 */
private fun toProtocolModel(navigatable: Navigatable): FilePositionModel? {
  if (navigatable is FileNavigatable) {
    val fileDescriptor = navigatable.getFileDescriptor()
    val file = fileDescriptor?.file ?: return null
    return FilePositionModel(file.path, fileDescriptor.line, fileDescriptor.column)
  }
  return null
}

/**
 * The when is exhaustive over the enum and maps each kind one to one, so an unhandled new constant
 * stops compilation instead of falling through.
 */
private fun toProtocolModel(kind: MessageEvent.Kind): MessageEventKind = when (kind) {
  MessageEvent.Kind.ERROR -> MessageEventKind.Error
  MessageEvent.Kind.WARNING -> MessageEventKind.Warning
  MessageEvent.Kind.INFO -> MessageEventKind.Info
  MessageEvent.Kind.STATISTICS -> MessageEventKind.Statistics
  MessageEvent.Kind.SIMPLE -> MessageEventKind.Simple
}

/**
 * Result types other than success, failure and skipped map to Other, and the first matching branch
 * wins.
 */
private fun toProtocolModel(result: EventResult): BuildResultKindModel = when (result) {
  is SuccessResult -> BuildResultKindModel.Success
  is FailureResult -> BuildResultKindModel.Failure
  is SkippedResult -> BuildResultKindModel.Skipped
  else -> BuildResultKindModel.Other
}

/**
 * For descriptors that are not DefaultBuildDescriptor, the three tool-window and focus flags are
 * sent as null.
 */
private fun toProtocolModel(buildDescriptor: BuildDescriptor, project: Project): BuildDescriptorModel {
  val defaultBuildDescriptor = buildDescriptor as? DefaultBuildDescriptor
  return BuildDescriptorModel(
    getIdFrom(project, buildDescriptor.id),
    buildDescriptor.title,
    buildDescriptor.workingDir,
    buildDescriptor.startTime,
    defaultBuildDescriptor?.isActivateToolWindowWhenAdded,
    defaultBuildDescriptor?.isActivateToolWindowWhenFailed,
    defaultBuildDescriptor?.isAutoFocusContent
  )
}

/**
 * The buildId is converted on every call and passed with each event so the receiver can group
 * events by build. A null parentId becomes a null id, except for MessageEvent, which substitutes 0
 * through logIfNull.
 */
fun BuildEvent.toProtocolModel(
  project: Project,
  buildId: Any,
  consoleTextControlId: TextControlId? = null
): BuildEventModel {
  // Subtype branches come first: StartBuildEvent is a StartEvent and FinishBuildEvent is a
  // FinishEvent, so moving the general branches up would lose the descriptor and the build-level
  // result. Any unlisted event type falls back to PlainBuildEventModel.
  return when (val buildEvent = this) {
    is StartBuildEvent -> StartBuildEventModel(
      toProtocolModel(buildEvent.buildDescriptor, project),
      consoleTextControlId,
      getIdFrom(project, buildId),
      getIdFrom(project, buildEvent.id),
      buildEvent.parentId?.let { getIdFrom(project, it) },
      buildEvent.eventTime,
      buildEvent.message
    )

    is StartEvent -> StartEventModel(
      getIdFrom(project, buildId),
      getIdFrom(project, buildEvent.id),
      buildEvent.parentId?.let { getIdFrom(project, it) },
      buildEvent.eventTime,
      buildEvent.message
    )

    is FinishBuildEvent -> FinishBuildEventModel(
      toProtocolModel(buildEvent.result),
      getIdFrom(project, buildId),
      getIdFrom(project, buildEvent.id),
      buildEvent.parentId?.let { getIdFrom(project, it) },
      buildEvent.eventTime,
      buildEvent.message
    )

    is FinishEvent -> FinishEventModel(
      toProtocolModel(buildEvent.result),
      getIdFrom(project, buildId),
      getIdFrom(project, buildEvent.id),
      buildEvent.parentId?.let { getIdFrom(project, it) },
      buildEvent.eventTime,
      buildEvent.message
    )

    is MessageEvent -> MessageEventModel(
      toProtocolModel(buildEvent.kind),
      buildEvent.group,
      buildEvent.getNavigatable(project)?.let { toProtocolModel(it) },
      buildEvent.result.details,
      getIdFrom(project, buildId),
      getIdFrom(project, buildEvent.id),
      getIdFrom(project, logIfNull(buildEvent.parentId, 0)),
      buildEvent.eventTime,
      buildEvent.message
    )

    is OutputBuildEvent -> OutputBuildEventModel(
      buildEvent.isStdOut,
      getIdFrom(project, buildId),
      getIdFrom(project, buildEvent.id),
      buildEvent.parentId?.let { getIdFrom(project, it) },
      buildEvent.eventTime,
      buildEvent.message
    )

    is ProgressBuildEvent -> ProgressBuildEventModel(
      buildEvent.total,
      buildEvent.progress,
      buildEvent.unit,
      getIdFrom(project, buildId),
      getIdFrom(project, buildEvent.id),
      buildEvent.parentId?.let { getIdFrom(project, it) },
      buildEvent.eventTime,
      buildEvent.message
    )

    else -> PlainBuildEventModel(
      getIdFrom(project, buildId),
      getIdFrom(project, buildEvent.id),
      buildEvent.parentId?.let { getIdFrom(project, it) },
      buildEvent.eventTime,
      buildEvent.message
    )
  }
}

/**
 * The caller always gets a non-null value: either obj, or default after an error is logged.
 */
private fun <T : Any> logIfNull(obj: T?, default: T): T {
  if (obj != null) {
    return obj
  }
  // The error is logged under the BuildHost category, with its text taken from the decoded string
  // table.
  Logger.getInstance(BuildHost::class.java)
    .error(decodeString(966379110 - 31321, -966379110 + 35317, 28274736070351L.toInt()))
  return default
}
