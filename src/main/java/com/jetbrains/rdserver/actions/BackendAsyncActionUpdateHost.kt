/*
 * Converts the results cached in a suspending action-update session into model lists of
 * presentations, group children and inline actions. dumpUpdateSessionCaches walks every cache
 * entry through collectCacheEntry, which fills the lists and maps they share. It then fetches
 * presentations for groups that had cached children but no cached presentation. When a target
 * group is given, it checks the result and logs errors. Log texts and cache keys come from
 * decryptString, which decodes entries of a string table that unpackStrings builds from two blobs
 * when the file loads.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Returns presentations, children and inline actions in that order, all built during one visit of
 * the session caches plus one parallel fetch pass.
 */
suspend fun dumpUpdateSessionCaches(
  updateSession: SuspendingUpdateSession,
  session: ClientAppSession,
  converter: BackendActionConverter,
  options: BackendActionConverter.Options,
  targetGroup: ActionGroup?,
): Triple<List<ActionIdAndPresentationModel>, List<GroupIdAndChildrenModel>, List<GroupIdAndChildrenModel>> {
  val dynamicActionsIdHolder = session.serviceAsync<DynamicActionsIdHolder>()
  // Holds the ids whose presentation was found in the cache, so the later pass fetches only the
  // missing ones.
  val presentationIds = HashSet<String>()
  // Maps each group id that had a children entry to its action; the missing-presentation pass and
  // the target-group check both read it.
  val childrenMap = HashMap<String, AnAction>()
  val presentations = ArrayList<ActionIdAndPresentationModel>()

  val children = ArrayList<GroupIdAndChildrenModel>()
  val inlineActions = ArrayList<GroupIdAndChildrenModel>()

  // The callback runs once per cached (action, key, value) triple and appends to the shared
  // collections declared above.
  updateSession.visitCaches { action, key, value ->
    collectCacheEntry(
      session,
      dynamicActionsIdHolder,
      presentations,
      presentationIds,
      inlineActions,
      children,
      childrenMap,
      converter,
      options,
      action,
      key,
      value,
    )
  }

  // coroutineScope returns only after every async fetch completes; results are appended in the
  // order of the filtered children. For example, if children holds groups A and B and only A's
  // presentation was cached, one fetch runs, for B.
  coroutineScope {
    presentations.addAll(
      children.filter { it.id !in presentationIds }.map {
        async {
          // The non-null assertion holds because collectCacheEntry puts every id it adds to
          // children into childrenMap in the same branch.
          val action = childrenMap[it.id]!!
          val presentation = updateSession.presentationSuspend(action)
          ActionIdAndPresentationModel(it.id, presentation.toModel(action))
        }
      }.awaitAll())
  }

  if (targetGroup != null) {
    checkResultForTargetGroup(targetGroup, session, presentations, children, childrenMap)
  }

  return Triple(presentations, children, inlineActions)
}

/**
 * Logs an error when nothing was collected at all, or when some target groups have no children
 * entry in childrenMap; it never changes the lists.
 */
private fun checkResultForTargetGroup(
  targetGroup: ActionGroup,
  session: ClientAppSession,
  presentations: List<ActionIdAndPresentationModel>,
  children: List<GroupIdAndChildrenModel>,
  childrenMap: HashMap<String, AnAction>
) {
  if (presentations.isEmpty() && children.isEmpty()) {
    // A wrapper group carries its own id; any other group gets its id from
    // BackendActionIdProvider.
    val groupId = (targetGroup as? CompositeIdWrapperGroup)?.id ?: BackendActionIdProvider.getId(targetGroup, session)
    LOG.error(decryptString(2061762834, 2061779723, 20081205288273L.toInt()) + targetGroup.javaClass.name +
              decryptString(2061762833, -2061771496, 20081205288273L.toInt()) + groupId)
    return
  }

  // A wrapper group is expanded into the actions it wraps; any other group is checked on its own.
  val targetActions = ((targetGroup as? CompositeIdWrapperGroup)?.actions ?: listOf(targetGroup)).asSequence()
  // Keeps only the groups whose ids are absent from childrenMap and joins those ids into one log
  // message.
  val childrenToUpdate = targetActions.filterIsInstance<ActionGroup>()
    .mapNotNull { it.takeIfIdIsNotCached(session, childrenMap) }
    .joinToString(separator = decryptString(2061762839, 2061792114, 20081205288273L.toInt()))
  if (childrenToUpdate.isNotEmpty()) {
    LOG.error(decryptString(2061762838, -2061767367, 20081205288273L.toInt()) + childrenToUpdate)
  }
}

/**
 * Skips separators, empty actions, wrapper groups and frontend-only actions, then dispatches on
 * the cache key: one key carries a Presentation, the other a child list.
 */
private fun collectCacheEntry(
  session: ClientAppSession,
  dynamicActionsIdHolder: DynamicActionsIdHolder,
  presentations: ArrayList<ActionIdAndPresentationModel>,
  presentationIds: HashSet<String>,
  inlineActions: ArrayList<GroupIdAndChildrenModel>,
  children: ArrayList<GroupIdAndChildrenModel>,
  childrenMap: HashMap<String, AnAction>,
  converter: BackendActionConverter,
  options: BackendActionConverter.Options,
  action: AnAction,
  key: String,
  value: Any,
) {
  if (action is Separator || action is EmptyAction || action is CompositeIdWrapperGroup) {
    return
  }

  if (action is ActionRemoteBehaviorSpecification
      && action.behavior == ActionRemoteBehavior.FrontendOnly
  ) {
    return
  }

  // getOrCreateId receives the dynamic id holder, so actions without a fixed id can still be given
  // an id here.
  val id = BackendActionIdProvider.getOrCreateId(action, session, dynamicActionsIdHolder)

  if (key == decryptString(-203363106, 203358653, 87166564659349L.toInt())) {
    val presentation = value as Presentation
    presentations.add(ActionIdAndPresentationModel(id, presentation.toModel(action)))
    presentationIds.add(id)

    @Suppress("UNCHECKED_CAST")
    val anActions = presentation.getClientProperty(ActionUtil.INLINE_ACTIONS) as List<AnAction>? ?: return
    // Inline actions that the converter cannot model are dropped by mapNotNull.
    inlineActions.add(GroupIdAndChildrenModel(id, anActions.mapNotNull {
      converter.createModel(it, options)
    }))
  }
  else if (key == decryptString(-203363107, 203369204, 87166564659349L.toInt())) {
    @Suppress("UNCHECKED_CAST")
    val actions = (value as List<AnAction>).mapNotNull {
      if (it is ActionRemoteBehaviorSpecification
          && it.behavior == ActionRemoteBehavior.FrontendOnly
      ) {
        return@mapNotNull null
      }
      converter.createModel(it, options)
    }

    children.add(GroupIdAndChildrenModel(id, actions))
    // If the same id appears twice, the later action replaces the earlier one in the map.
    childrenMap[id] = action
  }
}

/**
 * Returns the action's id when no children entry was cached for it, and null otherwise. It uses
 * getId rather than getOrCreateId, so no new id is registered.
 */
private fun AnAction.takeIfIdIsNotCached(session: ClientAppSession, cachedActions: HashMap<String, AnAction>): String? {
  val id = BackendActionIdProvider.getId(this, session)
  val originalAction = cachedActions[id]

  if (originalAction == null) {
    return id
  }

  return null
}


// Per-position masks applied when unpacking the string blobs.
private val BLOB_MASKS = intArrayOf(63, 49, 60, 24, 105, 6, 27)

// Key offsets for a string, chosen by the low byte of its first character.
private val KEY_OFFSETS = intArrayOf(
  80, 70, 47, 246, 236, 1, 177, 9, 174, 31,
  238, 110, 97, 231, 89, 213, 182, 43, 250, 227,
  15, 212, 178, 189, 149, 94, 116, 171, 134, 251,
  148, 108, 199, 0, 202, 188, 136, 8, 218, 17,
  161, 67, 205, 137, 168, 98, 62, 41, 5, 147,
  176, 216, 206, 24, 255, 186, 165, 81, 247, 105,
  113, 2, 154, 74, 201, 72, 164, 190, 160, 95,
  117, 232, 93, 228, 191, 124, 140, 217, 151, 111,
  142, 120, 162, 163, 27, 220, 4, 209, 241, 46,
  133, 11, 101, 146, 30, 42, 54, 180, 219, 21,
  12, 33, 20, 79, 96, 239, 118, 35, 135, 56,
  200, 233, 156, 121, 153, 248, 211, 152, 39, 197,
  123, 22, 203, 99, 157, 237, 90, 155, 34, 82,
  244, 16, 60, 63, 159, 49, 234, 7, 169, 125,
  131, 183, 245, 204, 187, 214, 129, 249, 75, 58,
  87, 132, 240, 36, 195, 215, 53, 173, 145, 107,
  207, 143, 68, 64, 192, 92, 88, 91, 141, 37,
  193, 32, 102, 235, 185, 194, 222, 158, 119, 196,
  100, 44, 114, 150, 167, 3, 40, 210, 26, 139,
  61, 252, 224, 10, 48, 23, 18, 175, 85, 226,
  109, 229, 25, 69, 6, 52, 65, 144, 103, 122,
  13, 45, 170, 179, 223, 106, 198, 230, 86, 138,
  78, 50, 29, 14, 76, 115, 104, 112, 181, 184,
  73, 126, 83, 71, 77, 38, 208, 225, 130, 51,
  66, 242, 127, 28, 57, 253, 59, 254, 172, 243,
  221, 55, 166, 19, 84, 128,
)

// Masked strings from two blobs; the first entry of a blob has a fixed length, each later one is prefixed by its length.
private val stringTable: Array<String?> = arrayOfNulls<String>(15).also { table ->
  val count = unpackStrings("\u000d\u0003\u000e*[4)\u000d\u0003\u000e*[4)\u000d\u0003\u000e*[4)\u000d\u0003\u000e*[4)\u000d\u0003\u000e*[4)\u000d\u0003\u000e*[4)\u000d\u0003\u000e*[\u0022{\u00d9]\u00c56\u0013\u00a0\u00a8}\u0006\u0094\u00f5\u0022`\u0084\u00f2\u009d\u005cee\u00ab\u009a\u0016t\u00a2M\u00da\u0002M0\u00e2\u00054*\u0006D\u007f\u00e7\u00e5\u0018\u0005\u0001\u000d\u0002\u0081H+ExEL\u0012k\u008d\u00b4~\u00f5\u00c7\u0086W\u00de\u00fe\u00eb\u00dc\u000a\u00affS\u000e\u00be\u00c6\u00c3(H\u00ac.\u00af\u00cd\u00f4\u00f4MSv\u00f3~\u00a8}\u00fa\u001e\u001c\u0001\u000d\u0001\u000d\u0001\u000d\u000cn-y\u00a0\u0019\u0016\u00dc\u008b3\u00fa\u00b9\u00ef\u0008\u00d9\u00db\u00f28\u00e4\u00e5Se\u0001\u000d\u0001\u000d\u001a[\u00c5\u0082\u0000e|\u0005m\u00a7\u00b1\u0013\u009b\u0089\u00ed\u00f6\u00a6j\u0092Ym\u00a9o\u00e1\u00d2m\u009b", 47, 50, table, 0)
  // The second blob continues filling the 15-slot table at the slot after the first blob's last
  // entry.
  unpackStrings("\u000f\u0001\u000c(Y6+\u000f\u0001\u000c(Y6+\u000f\u0001\u000c(Y6+\u000f\u0001\u000c(Y", 26, 48, table, count)
}

/**
 * Holds decoded strings by the same index as stringTable, so each entry is decoded at most once.
 */
private val stringCache = arrayOfNulls<String>(15)

/**
 * Masks each character with mask xor BLOB_MASKS[i % 7], where i is the position within its entry,
 * and returns the next free table slot.
 */
private fun unpackStrings(blob: String, firstLength: Int, mask: Int, table: Array<String?>, start: Int): Int {
  var count = start
  var offset = 0
  var length = firstLength
  while (true) {
    val chars = blob.substring(offset, offset + length).toCharArray()
    for (i in chars.indices) {
      chars[i] = (chars[i].code xor (mask xor BLOB_MASKS[i % 7])).toChar()
    }
    table[count++] = String(chars).intern()
    offset += length
    if (offset >= blob.length) {
      return count
    }
    // The single character before each later entry gives that entry's length. It is read unmasked
    // and skipped before the entry is sliced.
    length = blob[offset].code
    offset++
  }
}

// Decodes a table entry once with a rolling key per even and odd position, then serves it from the cache.
private fun decryptString(selector: Int, seed: Int, salt: Int): String {
  // Only the low 16 bits of selector xor salt xor the constant are kept, and the result must fall
  // within the 15 table slots.
  val index = (selector xor salt xor 0xffff9c42.toInt()) and 0xffff
  stringCache[index]?.let { return it }
  val chars = stringTable[index]!!.toCharArray()
  // The offset is chosen by the low byte of the still-encoded first character.
  val keyOffset = KEY_OFFSETS[chars[0].code and 0xff]
  val mixed = seed xor salt
  // The low byte of seed xor salt seeds the even-position key and the next byte seeds the
  // odd-position key, each reduced by the offset modulo 256. For example, a low byte of 10 with an
  // offset of 20 gives -10, which becomes 246.
  var evenKey = (mixed and 0xff) - keyOffset
  if (evenKey < 0) {
    evenKey += 256
  }
  var oddKey = ((mixed and 0xffff) ushr 8) - keyOffset
  if (oddKey < 0) {
    oddKey += 256
  }
  for (i in chars.indices) {
    if (i % 2 == 0) {
      chars[i] = (chars[i].code xor evenKey).toChar()
      // After each character, its key is rotated right by 3 bits within a byte and then XORed with
      // the decoded character, so every output depends on the earlier characters at the same
      // parity.
      evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
    }
    else {
      chars[i] = (chars[i].code xor oddKey).toChar()
      oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
    }
  }
  val decoded = String(chars).intern()
  stringCache[index] = decoded
  return decoded
}

/**
 * The logger is created once at load; decryptString above only builds message text, and logging
 * happens through this instance.
 */
private val LOG = Logger.getInstance(BackendAsyncActionHost::class.java)

/**
 * This key is built while the file initializes. Top-level properties initialize in textual order,
 * so it must stay below the tables and caches that decryptString reads.
 */
val CompositeIdWrapperGroupKey = Key.create<List<AnAction>>(decryptString(595407889, 595395911, 30390593169502L.toInt()))
