/*
 * Decides which Swing components in a window are replaced by backend-model controls, and performs
 * that replacement. accept() classifies a component by its type and context and answers either not
 * accepted or accepted with its subtree skipped. bind() converts an accepted component with
 * toBeModel under the adapter's session. For the lifetime of that binding it also stops the local
 * editors from painting, and it reports which component hosts the control. The companion object
 * holds a lazily filled string table that supplies the text of the two log messages.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder.AcceptBehavior
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel

import java.awt.Component
import java.awt.Dialog
import java.awt.Window

import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.RootPaneContainer

/**
 * Implements both LuxBackendLocalBinder callbacks and keeps no per-instance state, so every piece
 * of shared state lives in the companion object.
 */
class LuxBackendLocalBeControlBinder : LuxBackendLocalBinder {
  companion object {
    // Encoded string table, unpacked once; entries are decrypted on first use
    private val encryptedStrings = arrayOfNulls<String>(15)
    /**
     * Cache parallel to encryptedStrings: slot i is filled on the first decryptString call that
     * resolves to i and is returned directly after that.
     */
    private val decryptedStrings = arrayOfNulls<String>(15)

    init {
      // The first chunk's length is passed separately, and each later chunk is preceded by a char
      // holding its length. The return value is the next free slot, so the second call appends
      // after the first call's entries.
      val count = unpackStrings("0'MQ\u0012}\u000f0'MQ\u0012}\u000f\u00010\u00010\u00010\u00010\u00010\u00010'\u00f0D\u00f2\u00cc\u00a4\u00a0c\u00ff\u00d8\u009e\u000c\u00bf\u009d`\u00cc\u0087\u0092ej\u007fK\u00f2LvQ\u00f76\u00d1\u00abS.8\u00b3\u00ed\u00eb\u00f8\u00c9\u0016.\u00010\u00010\u00010\u001cT\u00c5f\u00ff2\u00bf(X\u0009\u00d4\u00b7\u00a2YH\u00d9d|\u0022{\u00a9V\u00d8&\u00f2\u00b4\u00ae\u0019:", '\u000e', 35, 0)
      unpackStrings("`w", '\u0002', 115, count)
    }

    /**
     * Used for the error in bind when there is no session and for the warning in suppressPainting
     * about unknown component types.
     */
    private val logger = Logger.getInstance(LuxBackendLocalBeControlBinder::class.java)

    // Splits length-prefixed chunks of data and stores them after the first XOR pass
    private fun unpackStrings(data: String, firstLength: Char, key: Int, start: Int): Int {
      // Chunks are stored from this slot upward; a data string with more chunks than the 15 slots
      // allow fails with an index-out-of-bounds error.
      var index = start
      var offset = 0
      var length = firstLength.code
      while (true) {
        val chars = data.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          // The mask depends on the position inside the current chunk, not in the whole data
          // string, so j restarts at 0 for every chunk.
          chars[j] = (chars[j].code xor (key xor unpackMask(j))).toChar()
        }
        encryptedStrings[index++] = String(chars).intern()
        offset += length
        // Worked example: with firstLength 2 and 5 chars of data, the first chunk is 0..2 and the
        // char at 2 gives the next length. If that length is 2, the next chunk is 3..5 and offset
        // reaches 5, so start+2 is returned. A length that runs past the end of the data makes
        // substring throw.
        if (offset >= data.length) {
          return index
        }
        length = data[offset].code
        offset++
      }
    }

    /**
     * Repeats every seven positions, so positions 0 and 7 of a chunk get the same mask.
     */
    private fun unpackMask(position: Int): Int =
      when (position % 7) {
        0 -> 19
        1 -> 4
        2 -> 110
        3 -> 114
        4 -> 49
        5 -> 94
        else -> 44
      }

    private fun decryptString(id: Int, salt: Int, seed: Int): String {
      // Only the low 16 bits are kept, and the result must fall inside the 15-slot table or the
      // lookup throws.
      val index = (id xor seed xor 0xfffff6c0.toInt()) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The offset is chosen from the still-encrypted first char, read before the loop changes it.
      val offset = keyOffset(chars[0].code and 0xff)
      val mixed = salt xor seed
      // Two running byte keys are used, one for even positions from the low byte of salt xor seed
      // and one for odd positions from the next byte. Each is shifted down by offset and wrapped
      // into 0..255. For example, a low byte of 10 with offset 37 gives -27, which becomes 229.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Rotates the key right by 3 within a byte and then mixes in the just-decrypted char.
          // For example, a key of 1 becomes 32 xor char. Each position therefore depends on every
          // earlier char of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }

    /**
     * The caller masks its argument with 0xff, so inputs are 0..255 and the else branch serves
     * only 255.
     */
    private fun keyOffset(first: Int): Int =
      when (first) {
        0 -> 185
        1 -> 13
        2 -> 67
        3 -> 201
        4 -> 151
        5 -> 6
        6 -> 94
        7 -> 96
        8 -> 116
        9 -> 149
        10 -> 37
        11 -> 246
        12 -> 214
        13 -> 36
        14 -> 232
        15 -> 171
        16 -> 219
        17 -> 43
        18 -> 164
        19 -> 233
        20 -> 199
        21 -> 195
        22 -> 167
        23 -> 122
        24 -> 218
        25 -> 129
        26 -> 226
        27 -> 4
        28 -> 238
        29 -> 196
        30 -> 117
        31 -> 100
        32 -> 41
        33 -> 247
        34 -> 146
        35 -> 69
        36 -> 11
        37 -> 188
        38 -> 75
        39 -> 17
        40 -> 106
        41 -> 50
        42 -> 114
        43 -> 123
        44 -> 32
        45 -> 231
        46 -> 102
        47 -> 182
        48 -> 224
        49 -> 19
        50 -> 159
        51 -> 15
        52 -> 121
        53 -> 189
        54 -> 110
        55 -> 147
        56 -> 56
        57 -> 83
        58 -> 248
        59 -> 10
        60 -> 84
        61 -> 27
        62 -> 220
        63 -> 225
        64 -> 54
        65 -> 205
        66 -> 161
        67 -> 85
        68 -> 193
        69 -> 18
        70 -> 46
        71 -> 163
        72 -> 40
        73 -> 28
        74 -> 142
        75 -> 23
        76 -> 127
        77 -> 192
        78 -> 177
        79 -> 154
        80 -> 175
        81 -> 178
        82 -> 156
        83 -> 3
        84 -> 52
        85 -> 20
        86 -> 119
        87 -> 62
        88 -> 209
        89 -> 174
        90 -> 187
        91 -> 202
        92 -> 140
        93 -> 152
        94 -> 204
        95 -> 1
        96 -> 111
        97 -> 87
        98 -> 150
        99 -> 93
        100 -> 239
        101 -> 243
        102 -> 25
        103 -> 242
        104 -> 55
        105 -> 166
        106 -> 236
        107 -> 227
        108 -> 229
        109 -> 89
        110 -> 53
        111 -> 113
        112 -> 240
        113 -> 211
        114 -> 203
        115 -> 144
        116 -> 186
        117 -> 72
        118 -> 108
        119 -> 107
        120 -> 183
        121 -> 86
        122 -> 198
        123 -> 169
        124 -> 208
        125 -> 60
        126 -> 157
        127 -> 103
        128 -> 58
        129 -> 168
        130 -> 125
        131 -> 172
        132 -> 148
        133 -> 74
        134 -> 253
        135 -> 38
        136 -> 181
        137 -> 255
        138 -> 49
        139 -> 230
        140 -> 184
        141 -> 221
        142 -> 170
        143 -> 70
        144 -> 138
        145 -> 31
        146 -> 136
        147 -> 131
        148 -> 33
        149 -> 176
        150 -> 76
        151 -> 5
        152 -> 132
        153 -> 180
        154 -> 120
        155 -> 8
        156 -> 34
        157 -> 101
        158 -> 179
        159 -> 92
        160 -> 197
        161 -> 173
        162 -> 207
        163 -> 73
        164 -> 30
        165 -> 191
        166 -> 215
        167 -> 141
        168 -> 153
        169 -> 82
        170 -> 194
        171 -> 44
        172 -> 126
        173 -> 61
        174 -> 130
        175 -> 217
        176 -> 79
        177 -> 65
        178 -> 137
        179 -> 213
        180 -> 249
        181 -> 245
        182 -> 48
        183 -> 112
        184 -> 190
        185 -> 254
        186 -> 139
        187 -> 206
        188 -> 212
        189 -> 210
        190 -> 21
        191 -> 0
        192 -> 158
        193 -> 90
        194 -> 63
        195 -> 39
        196 -> 51
        197 -> 223
        198 -> 68
        199 -> 251
        200 -> 216
        201 -> 118
        202 -> 12
        203 -> 29
        204 -> 145
        205 -> 165
        206 -> 134
        207 -> 99
        208 -> 244
        209 -> 143
        210 -> 104
        211 -> 91
        212 -> 78
        213 -> 115
        214 -> 109
        215 -> 7
        216 -> 9
        217 -> 200
        218 -> 64
        219 -> 235
        220 -> 81
        221 -> 95
        222 -> 47
        223 -> 22
        224 -> 57
        225 -> 97
        226 -> 42
        227 -> 105
        228 -> 222
        229 -> 35
        230 -> 66
        231 -> 162
        232 -> 124
        233 -> 16
        234 -> 133
        235 -> 80
        236 -> 88
        237 -> 2
        238 -> 237
        239 -> 45
        240 -> 228
        241 -> 135
        242 -> 234
        243 -> 250
        244 -> 252
        245 -> 128
        246 -> 26
        247 -> 14
        248 -> 241
        249 -> 59
        250 -> 77
        251 -> 98
        252 -> 160
        253 -> 155
        254 -> 71
        else -> 24
      }
  }

  /**
   * Returns null, after logging an error that names the adapter, when the adapter has no session.
   * Otherwise the conversion, the painting suppression and the returned binding all share one
   * lifetime.
   */
  override fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.BindingInfo? {
    val session = adapter.session
    if (session != null) {
      val control = component.toBeModel(
        TrackOptions(
          session = session,
          context = BeConversionContext.LUX
        ),
        lifetime
      )
      // Suppression is undone only through the lifetime, so ending that lifetime is what lets the
      // local editors paint again.
      suppressPainting(component, lifetime)
      // The model control is paired with getHostComponent, which for an editor is its scroll pane
      // rather than the component that was converted.
      return LuxBackendLocalBinder.BindingInfo(LxLocalBeControl(control), getHostComponent(component))
    }
    logger.error(decryptString(-1531028670 - 2598, -1531028670 - 19787, 4365217802203L.toInt()) + adapter)
    return null
  }

  /**
   * LanguageConsoleImpl holds two editors and both are suppressed. The casts to EditorImpl throw
   * ClassCastException if another Editor implementation is present. JBCef panels need nothing, and
   * any other type is only logged as a warning.
   */
  private fun suppressPainting(component: JComponent, lifetime: Lifetime) {
    when (component) {
      is EditorComponentImpl -> {
        suppressEditorPainting(component.editor, lifetime)
      }
      is LanguageConsoleImpl -> {
        suppressEditorPainting(component.editor as EditorImpl, lifetime)
        suppressEditorPainting(component.consoleEditor as EditorImpl, lifetime)
      }
      is ConsoleViewImpl -> {
        suppressEditorPainting(component.editor as EditorImpl, lifetime)
      }
      is JBCefBrowser.MyPanel -> {
        // No editor painting to suppress
      }
      else -> {
        logger.warn(decryptString(713938290 + 36251, -713938290 - 16559, 22659533477318L.toInt()) + component)
      }
    }
  }

  /**
   * bracketIfAlive turns suppression on only while the lifetime is alive and turns it off when the
   * lifetime terminates.
   */
  private fun suppressEditorPainting(editor: EditorImpl, lifetime: Lifetime) {
    lifetime.bracketIfAlive(
      { editor.suppressPainting(true) },
      { editor.suppressPainting(false) }
    )
  }

  private fun getHostComponent(component: JComponent) =
    when (component) {
      is EditorComponentImpl -> {
        component.editor.scrollPane
      }
      else -> component
    }

  /**
   * Checks run in order and the first match wins. Every accepting branch returns the same
   * skip-subtree answer, so an accepted component's children are not classified on their own.
   */
  override fun accept(component: JComponent, adapter: LuxComponentAdapter): AcceptBehavior {
    if (RemoteTransferUIManager.isWellBeControlizable(component))
    {
      return AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }

    // A console view is accepted only when it is not marked as forbidden for this kind of
    // conversion.
    if (component is ConsoleViewImpl && shouldAcceptComponent(component))
    {
      return AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }

    if (component is EditorComponentImpl && shouldAcceptEditor(component, adapter))
    {
      return AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }

    if (component is JBCefBrowser.MyPanel)
    {
      return AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }

    return AcceptBehavior.DO_NOT_ACCEPT
  }

  /**
   * Each check rejects one context: forbidden editors, diff editors, settings windows, windows in
   * a modal owner chain, and editors already placed inside a scroll pane. Only an editor that
   * passes all of them is accepted.
   */
  private fun shouldAcceptEditor(component: EditorComponentImpl, adapter: LuxComponentAdapter): Boolean {

    if (RemoteTransferUIManager.isBeControlizationForbiddenInLux(component.editor))
    {
      return false
    }

    if (component.editor.editorKind === EditorKind.DIFF)
    {
      return false
    }


    // The client property must equal true exactly. A window that is not a RootPaneContainer, or
    // that has no such property, counts as not a settings window.
    val isSettings = (adapter.window as? RootPaneContainer)?.rootPane?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true
    if (isSettings)
    {
      return false
    }

    if (isWindowOrItsAncestorModal(adapter.window))
    {
      return false
    }

    // The check walks the parent chain of editor.component, not of the EditorComponentImpl passed
    // to accept.
    if (isInsideScrollPane(component.editor.component))
    {
      return false
    }

    return true
  }

  private fun shouldAcceptComponent(component: JComponent): Boolean {
    return !RemoteTransferUIManager.isBeControlizationForbiddenInLux(component)
  }

  private fun isInsideScrollPane(component: Component): Boolean {
    // Follows parent links up to the root and reports whether any element on that path is a
    // JScrollPane.
    return TreeTraverse.pathToRoot(component) { it.parent }.any {it is JScrollPane}
  }

  /**
   * Walks the owner chain, and a window with no owner ends the search with false. For example, a
   * non-modal tool window owned by a modal dialog that is owned by a frame returns true.
   */
  private fun isWindowOrItsAncestorModal(window: Window) : Boolean {
    if (window is Dialog && window.isModal) {
      return true
    }
    val parent = window.owner ?: return false
    return isWindowOrItsAncestorModal(parent)
  }
}
