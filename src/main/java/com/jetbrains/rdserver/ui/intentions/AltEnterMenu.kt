/*
 * Builds the client-side popup model for a list of cached intention actions and serves the
 * client's later requests against it. Converting an item gives it a new numeric id and records it
 * in the two maps, and later execute, preview and submenu-expand requests are resolved through
 * those maps. createModel must run first, because it fills the maps that the handlers read.
 * Execute and preview first check the request lifetime, project, editor and dumb mode, then find
 * the PSI file in a read action that waits for committed documents. The companion holds an encoded
 * table of log-message strings, decoded on first use and cached.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.intention.CustomizableIntentionAction
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewComputable
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.openapi.util.Iconable
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.ide.model.popups.RdCustomizableIntentionActionProperties
import com.jetbrains.ide.model.popups.RdDefaultPopupWindowContext
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.ide.model.popups.RdPopupMenuItemPriority
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.ide.model.popups.RdPopupSubmenuModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.ui.util.stringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.toRichAttributedText
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper

import javax.swing.Icon

/**
 * Each instance belongs to one editor and session; ids only accumulate in its maps, since no shown
 * code removes entries.
 */
class AltEnterMenu(
  private val session: ClientProjectSession,
  private val editor: Editor,
) {
  /**
   * Holds only top-level items converted from CachedIntentions; submenu and option actions never
   * get an entry, so expansion and fix offsets are only available for top-level items.
   */
  private val itemsById = mutableMapOf<Int, IntentionActionWithTextCaching>()
  /**
   * Every converted item, top-level or nested, is registered here, which is what lets execute and
   * preview resolve any id the client sends.
   */
  private val actionsById = mutableMapOf<Int, IntentionAction>()

  fun createModel(lifetime: Lifetime, cachedIntentions: CachedIntentions): RdPopupMenuModel {
    val model = RdPopupMenuModel(
      emptyList(),
      RdDefaultPopupWindowContext(),
      null,
      true,
      true,
    )

    // Conversion fills both maps, so ids become resolvable only once this line has run.
    model.items.set(RdPopupMenuModelItems(convertItems(cachedIntentions, session), 0, 0))

    // Execute and preview are registered as suspend handlers; the id they receive is the one
    // assigned in convertItem.
    model.executeItem.setSuspendPreserveClientId { reqLifetime, id ->
      executeItem(reqLifetime, id)
    }
    model.previewItem.setSuspendPreserveClientId { reqLifetime, id ->
      previewItem(reqLifetime, id)
    }
    // An unknown id is only logged at debug level, and the request's submenu is left unset.
    model.expandSubmenu.viewNotNull(lifetime) { _, expandRequest ->
      val item = itemsById[expandRequest.expandedItem]
      if (item == null) {
        LOG.debug(decodeString(1851399110, 1851401961, 109880591893087L.toInt()) + expandRequest.expandedItem)
        return@viewNotNull
      }
      LOG.debug(decodeString(1851399128, -1851409355, 109880591893087L.toInt()) + expandRequest.expandedItem)

      val submenu = RdPopupSubmenuModel(null, true, true)
      // Each expansion converts the option actions again under fresh ids, so expanding the same
      // item twice registers them twice; the earlier ids stay valid.
      submenu.items.set(RdPopupMenuModelItems(convertItems(item.optionActions, session), 0, 0))
      // The submenu gets only an execute handler, so there is no preview for submenu entries.
      submenu.executeItem.setSuspendPreserveClientId { reqLifetime, id ->
        executeItem(reqLifetime, id)
      }
      // Marked prepared only after its items and handler are in place.
      submenu.isPrepared.set(true)

      expandRequest.submenu.set(submenu)
    }

    // Marked prepared only after the items and all handlers are set.
    model.isPrepared.set(true)

    return model
  }

  /**
   * Returns true when the request is dropped (unknown id, dead lifetime, disposed project or
   * editor), and false when the action can't run in dumb mode or no PSI file is found; otherwise
   * it returns the helper's result.
   */
  private suspend fun executeItem(lifetime: Lifetime, id: Int): Boolean {
    val action = actionsById[id] ?: return true

    // Hints are hidden before any check, so they disappear even if the request is then dropped.
    HintManager.getInstance().hideAllHints()

    if (lifetime.isNotAlive) return true
    if (session.project.isDisposed) return true
    if (editor.isDisposed) return true
    if (!DumbService.getInstance(session.project).isUsableInCurrentContext(action)) return false

    // Waits for committed documents so the PSI file matches the editor text before the action
    // runs.
    val file = constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      PsiUtilBase.getPsiFileInEditor(editor, session.project)
    } ?: return false

    return BackendFeelLuckyUiHelper.getInstance(session.appSession)
      .executeWithUiInteractionMarker(IntentionActionFeelLuckyUiMarker.createToken(action)) {
        // The invocation runs in a non-cancelable section, so cancelling the request does not
        // interrupt an action that has already started.
        Cancellation.withNonCancelableSection().use {
          ShowIntentionActionsHandler.chooseActionAndInvoke(file, editor, action, action.text)
        }
      }
  }

  /**
   * Uses the same gates as executeItem, but every failed gate returns null, so the client can't
   * tell why there is no preview.
   */
  private suspend fun previewItem(lifetime: Lifetime, id: Int): RdIntentionPreviewInfo? {
    val action = actionsById[id] ?: return null

    HintManager.getInstance().hideAllHints()

    if (lifetime.isNotAlive) return null
    if (session.project.isDisposed) return null
    if (editor.isDisposed) return null
    if (!DumbService.getInstance(session.project).isUsableInCurrentContext(action)) return null

    return constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      val file = PsiUtilBase.getPsiFileInEditor(editor, session.project) ?: return@constrainedReadAction null
      // Ids from submenus or nested children have no entry in itemsById, so -1 is passed for them.
      val fixOffset = itemsById[id]?.fixOffset ?: -1
      // The preview is computed inside the read action, against the file found in the same read.
      val preview = IntentionPreviewComputable(session.project, action, file, editor, fixOffset).call()
      val converted = preview.toRd()
      // Checking isTraceEnabled first means the message strings are only decoded and joined when
      // tracing is on.
      if (converted == null && LOG.isTraceEnabled) {
        LOG.trace(decodeString(1540980571, 1540956606, 61704254170819L.toInt()) + preview.javaClass.simpleName +
                  decodeString(1540980568, -1540964802, 61704254170819L.toInt()) + preview)
      }
      converted
    }
  }

  /**
   * Each kept action gets its icon from the cache and a kind from getKind; filtered-out actions
   * get no id at all.
   */
  private fun convertItems(cachedIntentions: CachedIntentions, session: ClientProjectSession): List<RdPopupMenuModelItem> {
    return cachedIntentions.allActions
      .filter { isSupported(it.action, session) }
      .map { convertItem(it, cachedIntentions.getIcon(it), getKind(cachedIntentions, it), session) }
  }

  /**
   * The first list that contains the action wins, in this order: an action that is in both
   * errorFixes and intentions becomes ErrorFix.
   */
  private fun getKind(cachedIntentions: CachedIntentions, action: IntentionActionWithTextCaching): RdPopupMenuItemKind {
    return when {
      cachedIntentions.errorFixes.contains(action) -> RdPopupMenuItemKind.ErrorFix
      cachedIntentions.inspectionFixes.contains(action) -> RdPopupMenuItemKind.InspectionFix
      cachedIntentions.intentions.contains(action) -> RdPopupMenuItemKind.Intention
      cachedIntentions.gutters.contains(action) -> RdPopupMenuItemKind.Gutter
      cachedIntentions.notifications.contains(action) -> RdPopupMenuItemKind.Notification
      else -> RdPopupMenuItemKind.Other
    }
  }

  private fun getPriority(intention: IntentionAction): RdPopupMenuItemPriority? {
    // Unwrapping lets a delegate around a PriorityAction still report that action's priority;
    // anything else gets null priority.
    val unwrapped = IntentionActionDelegate.unwrap(intention)
    if (unwrapped !is PriorityAction) return null

    return when (unwrapped.priority) {
      PriorityAction.Priority.TOP -> RdPopupMenuItemPriority.TOP
      PriorityAction.Priority.HIGH -> RdPopupMenuItemPriority.HIGH
      PriorityAction.Priority.NORMAL -> RdPopupMenuItemPriority.NORMAL
      PriorityAction.Priority.LOW -> RdPopupMenuItemPriority.LOW
      PriorityAction.Priority.BOTTOM -> RdPopupMenuItemPriority.BOTTOM
    }
  }

  /**
   * Top-level conversion: the item goes into both maps, so it can be expanded and previewed with
   * its fix offset.
   */
  private fun convertItem(
    item: IntentionActionWithTextCaching,
    icon: Icon?,
    kind: RdPopupMenuItemKind,
    session: ClientProjectSession,
  ): RdPopupMenuModelItem {
    // Each call takes the next value from idCounter, so every conversion, including repeated ones,
    // gets a distinct id.
    val itemId = idCounter.incrementAndGet()
    itemsById[itemId] = item

    val action = item.action
    actionsById[itemId] = action

    val children = item.optionActions
    return doConvertItem(action, itemId, icon, children, kind, session)
  }

  /**
   * Only an AnAction can carry an action id; everything else yields null.
   */
  private fun tryGetActionId(intention: IntentionAction): String? {
    if (intention is AnAction) {
      return ActionManager.getInstance().getId(intention)
    }

    return null
  }

  private fun isSupported(action: IntentionAction, projectSession: ClientProjectSession): Boolean {
    // A controller session sees every action; any other session has RunInspectionIntention entries
    // removed.
    if (projectSession.isController) return true

    return action !is RunInspectionIntention
  }

  /**
   * Passes an empty child list, so items converted here are always leaves with no nested items.
   */
  private fun convertItems(intentions: List<IntentionAction>, session: ClientProjectSession): List<RdPopupMenuModelItem> {
    return intentions
      .filter { isSupported(it, session) }
      .map { convertItem(it, emptyList(), session) }
  }

  private fun convertItem(intention: IntentionAction, children: List<IntentionAction>, session: ClientProjectSession): RdPopupMenuModelItem {
    // An icon is used only when the action is Iconable, asked with flags 0.
    val icon = (intention as? Iconable)?.getIcon(0)

    val itemId = idCounter.incrementAndGet()
    // Registered only in actionsById, with kind Other, so these ids can be executed or previewed,
    // but not expanded and without a fix offset.
    actionsById[itemId] = intention

    return doConvertItem(intention, itemId, icon, children, RdPopupMenuItemKind.Other, session)
  }

  private fun doConvertItem(
    intention: IntentionAction,
    itemId: Int,
    icon: Icon?,
    children: List<IntentionAction>,
    kind: RdPopupMenuItemKind,
    session: ClientProjectSession,
  ): RdPopupMenuModelItem {
    // Extra display properties are sent only for CustomizableIntentionAction; for any other action
    // the field is null.
    val customProps = when (intention) {
      is CustomizableIntentionAction -> {
        RdCustomizableIntentionActionProperties(
          intention.isShowIcon,
          intention.isSelectable,
          intention.isShowSubmenu,
          intention.tooltipText,
        )
      }
      else -> null
    }

    val convertedIcon = icon?.toModel()

    // Only the first string form of the shortcut is sent. Children are converted eagerly here, so
    // a top-level item's option actions get ids both now and again on each expansion.
    return RdPopupMenuModelItem(
      itemId,
      convertedIcon,
      null,
      intention.text.toRichAttributedText(),
      IntentionActionWithTextCaching.getShortcutSet(intention)?.let { it.stringPresentation?.firstOrNull()?.toRichAttributedText() },
      tryGetActionId(intention),
      null,
      null,
      false,
      true,
      children.isNotEmpty(),
      false,
      convertItems(children, session),
      kind,
      getPriority(intention),
      customProps,
    )
  }

  companion object {
    /**
     * Filled once by init with 19 entries; decodeString reads them by index.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Parallel cache of decoded entries; a null slot means that entry is not decoded yet.
     */
    private val decodedStrings: Array<String?>

    // Builds the table of encoded strings from two packed literals; each chunk is preceded by its length.
    init {
      // Holds one slot per entry, for 19 entries across both literals.
      val strings = arrayOfNulls<String>(19)
      var count = 0
      // The first literal starts with a fixed first chunk of 7 characters and key 116.
      var data = "C%T\u000b\u0018UC"
      var length = data.length
      var chunkLength = 7
      var offset = -1
      var key = 116
      var secondPart = false
      while (true) {
        // Starting offset at -1 makes the first chunk begin at 0; on later rounds this increment
        // skips the length character that was just read.
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var j = 0
        do {
          // The mask cycles over seven values by position in the chunk. For example, with key 116
          // at position 0 each character is XORed with 116 xor 55 = 67.
          val mask = when (j % 7) {
            0 -> 55
            1 -> 81
            2 -> 32
            3 -> 127
            4 -> 108
            5 -> 33
            else -> 55
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
          j++
        } while (j < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < length) {
          // The character after a chunk gives the length of the next chunk.
          chunkLength = data[offset].code
          continue
        }
        // The flag stops the loop after the second literal has been consumed.
        if (secondPart) break
        // The second literal restarts the same scheme with a first chunk of 31 and key 100.
        data = "S5D\u001b\u0008ESS5D\u001b\u0008ESS5D\u001b\u0008ESS5D\u001b\u0008ESS5D\u0001S\u0001S\u0001S\u0001S\u0001S\u0001S\u0001S\u0001S\u0001S\u0001S\u0001S\u0001S\u001eC\u0024\u00db/\u00eb\u00ea\u00e5 \u00c0\u00a9Z\u00f9\u00f2(\u001f\u000b\u00b2j\u009d\u00c5]\u00c0@t\u0017\u00cd\u0094\u00ca\u00fe\u00ef\u0001S\u0013\u0007\u0012i\u0014\u00fd\u0085z\u00a2\u00a41\u00f3A\u0004\u00c3m7\u00aa\u00c2\u001d\u0024v&[<A\u00e9\u001cB\u00f6\u00db\u00e0b\u007f\u007f7|\u001f\u0090\u00eax}\u00e6R\u000a\u00f3\u00fc\u000e\u00d6p%\u00fd*\u00d6\u0095\u00ca\u00eb\u0002/t"
        length = data.length
        chunkLength = 31
        offset = -1
        key = 100
        secondPart = true
      }
      encryptedStrings = strings
      decodedStrings = arrayOfNulls(19)
    }

    // Decodes one entry of the string table once and caches the result.
    private fun decodeString(selector: Int, seed: Int, salt: Int): String {
      // The index is the low 16 bits of selector xor salt xor 0xd989, so a call only works when
      // this lands in 0..18.
      val index = (selector xor salt xor 0xd989) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the first character, passed through substitution, gives a shift that is
        // subtracted from both starting keys.
        val shift = substitution(chars[0].code and 0xff)
        val mixed = seed xor salt
        // The even key comes from the low byte and the odd key from the second byte of seed xor
        // salt; adding 256 keeps each key within 0..255.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate rolling keys. After each use, a key is rotated right
        // by 3 within 8 bits and XORed with the character just decoded, so each character depends
        // on the ones before it; for example, a key of 1 rotates to 32.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    /**
     * The caller masks the input to 0..255, so the else branch is reached only for 255.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 227
      1 -> 73
      2 -> 27
      3 -> 252
      4 -> 161
      5 -> 136
      6 -> 209
      7 -> 198
      8 -> 143
      9 -> 241
      10 -> 242
      11 -> 223
      12 -> 239
      13 -> 108
      14 -> 175
      15 -> 110
      16 -> 21
      17 -> 139
      18 -> 176
      19 -> 146
      20 -> 254
      21 -> 168
      22 -> 123
      23 -> 196
      24 -> 119
      25 -> 93
      26 -> 86
      27 -> 48
      28 -> 101
      29 -> 42
      30 -> 31
      31 -> 56
      32 -> 197
      33 -> 5
      34 -> 228
      35 -> 11
      36 -> 235
      37 -> 12
      38 -> 63
      39 -> 37
      40 -> 107
      41 -> 182
      42 -> 51
      43 -> 16
      44 -> 60
      45 -> 237
      46 -> 250
      47 -> 251
      48 -> 148
      49 -> 222
      50 -> 88
      51 -> 36
      52 -> 163
      53 -> 174
      54 -> 203
      55 -> 165
      56 -> 54
      57 -> 70
      58 -> 185
      59 -> 122
      60 -> 71
      61 -> 124
      62 -> 191
      63 -> 3
      64 -> 194
      65 -> 24
      66 -> 87
      67 -> 173
      68 -> 144
      69 -> 216
      70 -> 126
      71 -> 99
      72 -> 193
      73 -> 26
      74 -> 0
      75 -> 65
      76 -> 34
      77 -> 155
      78 -> 189
      79 -> 66
      80 -> 178
      81 -> 6
      82 -> 104
      83 -> 9
      84 -> 156
      85 -> 47
      86 -> 238
      87 -> 142
      88 -> 103
      89 -> 43
      90 -> 204
      91 -> 172
      92 -> 131
      93 -> 114
      94 -> 145
      95 -> 83
      96 -> 128
      97 -> 217
      98 -> 95
      99 -> 105
      100 -> 249
      101 -> 149
      102 -> 2
      103 -> 102
      104 -> 55
      105 -> 152
      106 -> 69
      107 -> 130
      108 -> 230
      109 -> 200
      110 -> 57
      111 -> 44
      112 -> 187
      113 -> 22
      114 -> 89
      115 -> 245
      116 -> 192
      117 -> 226
      118 -> 127
      119 -> 247
      120 -> 157
      121 -> 207
      122 -> 115
      123 -> 202
      124 -> 183
      125 -> 147
      126 -> 229
      127 -> 113
      128 -> 141
      129 -> 160
      130 -> 38
      131 -> 181
      132 -> 233
      133 -> 7
      134 -> 158
      135 -> 129
      136 -> 68
      137 -> 10
      138 -> 61
      139 -> 14
      140 -> 140
      141 -> 120
      142 -> 159
      143 -> 58
      144 -> 208
      145 -> 224
      146 -> 85
      147 -> 79
      148 -> 215
      149 -> 92
      150 -> 76
      151 -> 82
      152 -> 179
      153 -> 231
      154 -> 35
      155 -> 50
      156 -> 177
      157 -> 59
      158 -> 221
      159 -> 214
      160 -> 211
      161 -> 20
      162 -> 117
      163 -> 46
      164 -> 64
      165 -> 15
      166 -> 77
      167 -> 212
      168 -> 1
      169 -> 25
      170 -> 246
      171 -> 74
      172 -> 62
      173 -> 40
      174 -> 97
      175 -> 248
      176 -> 45
      177 -> 153
      178 -> 84
      179 -> 91
      180 -> 96
      181 -> 106
      182 -> 244
      183 -> 219
      184 -> 210
      185 -> 100
      186 -> 72
      187 -> 205
      188 -> 29
      189 -> 171
      190 -> 201
      191 -> 8
      192 -> 206
      193 -> 236
      194 -> 234
      195 -> 167
      196 -> 41
      197 -> 218
      198 -> 118
      199 -> 253
      200 -> 170
      201 -> 52
      202 -> 195
      203 -> 49
      204 -> 243
      205 -> 190
      206 -> 30
      207 -> 39
      208 -> 240
      209 -> 150
      210 -> 232
      211 -> 135
      212 -> 121
      213 -> 78
      214 -> 255
      215 -> 186
      216 -> 225
      217 -> 134
      218 -> 137
      219 -> 184
      220 -> 169
      221 -> 19
      222 -> 220
      223 -> 112
      224 -> 17
      225 -> 33
      226 -> 138
      227 -> 132
      228 -> 164
      229 -> 111
      230 -> 53
      231 -> 188
      232 -> 166
      233 -> 151
      234 -> 90
      235 -> 81
      236 -> 116
      237 -> 213
      238 -> 162
      239 -> 125
      240 -> 32
      241 -> 98
      242 -> 199
      243 -> 13
      244 -> 4
      245 -> 80
      246 -> 109
      247 -> 75
      248 -> 154
      249 -> 133
      250 -> 94
      251 -> 18
      252 -> 23
      253 -> 180
      254 -> 28
      else -> 67
    }
  }
}
