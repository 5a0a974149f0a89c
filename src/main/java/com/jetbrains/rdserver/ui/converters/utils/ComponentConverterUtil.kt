/*
 * Copies Swing component state into Be UI model controls: visibility, enabled and focus flags,
 * tooltip, borders turned into margins or titled borders, size constraints, and label or rich text
 * with mnemonic handling. The BeControl extensions return either the same control or a wrapped
 * one, so callers must keep the returned value when chaining them. It also dispatches synthetic
 * left clicks through the IDE event queue and checks whether a component sits in a modal or
 * settings-host window. Some literals are stored packed: unpackEncodedStrings fills a table once
 * when the object initializes, and decodeString turns one entry into text on first use and caches
 * it.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.codeInsight.codeVision.ui.popup.layouter.center
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.ClickListener
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTitledBorder
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withPreferredSize
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext

import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.lang.reflect.InvocationTargetException

import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import javax.swing.plaf.UIResource

import org.jetbrains.annotations.Nls

object ComponentConverterUtil {
    /**
     * Filled once at object initialization with up to 19 packed entries, which decodeString reads
     * by slot index.
     */
    private val encodedStrings: Array<String?> = unpackEncodedStrings()
    /**
     * Per-slot cache for decodeString, sized to match encodedStrings; a null slot means that entry
     * has not been decoded yet.
     */
    private val decodedStrings = arrayOfNulls<String>(19)

    /**
     * Sets the four basic properties from the component; invisibleState is the value a hidden
     * component maps to, Hidden by default.
     */
    fun BeControl.initDefaultProperties(component: JComponent, invisibleState: ControlVisibility = ControlVisibility.Hidden) {
        visible.set(component.getControlVisibility(invisibleState))
        enabled.set(component.isEnabled)
        focusable.set(component.isFocusable)
        tooltip.set(component.toolTipText)
    }

    fun Component.getControlVisibility(
        invisibleState: ControlVisibility = ControlVisibility.Hidden
    ): ControlVisibility = if (isVisible) ControlVisibility.Visible else invisibleState

    fun Insets.isEmpty(): Boolean {
        return left == 0 && top == 0 && right == 0 && bottom == 0
    }

    /**
     * Returns the control itself when all four insets are zero, so no margin wrapper is added.
     * JBInsets sides are passed through BeUtil.descale before the margin is built, while plain
     * Insets are copied as they are, in the order left, top, right, bottom.
     */
    fun BeControl.withMargin(insets: Insets): BeControl {
        if (insets.isEmpty()) return this
        val margin = if (insets is JBInsets) {
            BeMarginsBuilder.margin(BeUtil.descale(insets.left), BeUtil.descale(insets.top), BeUtil.descale(insets.right), BeUtil.descale(insets.bottom))
        } else {
            BeMarginsBuilder.margin(insets.left, insets.top, insets.right, insets.bottom)
        }
        return this.withMargin(margin)
    }

    /**
     * Unlike withMargin(Insets), this applies no descaling, even to JBInsets.
     */
    fun Insets.toBeMargin(): BeMargin = BeMarginsBuilder.margin(left, top, right, bottom)

    fun String.toBeLabel(): BeLabel {
        val label = BeLabel(false)
        label.text.set(this)
        return label
    }

    /**
     * Toolbars and editor components never get a converted border, trees skip it only inside a
     * scroll pane, and invisible components skip it only in a tree grid.
     */
    private fun Component.doNotConvertBorder(conversionContext: BeConversionContext): Boolean {
        if (this is ActionToolbar) return true
        if (this is EditorComponentImpl) return true
        if (this is JTree) return conversionContext == BeConversionContext.SCROLL_PANE
        if (!isVisible && conversionContext == BeConversionContext.TREE_GRID) return true
        return false
    }

    /**
     * Skipped components and components without a border return this unchanged. An
     * IdeaTitledBorder becomes a BeTitledBorder built from its title, its inner left inset and its
     * outer insets as margin. The two status bar widget named borders are dropped, and any other
     * border becomes a margin from its insets.
     */
    fun BeControl.withBorder(component: JComponent, conversionContext: BeConversionContext): BeControl {
        if (component.doNotConvertBorder(conversionContext)) {
            return this
        }

        val border = component.border ?: return this
        if (border is IdeaTitledBorder) {
            return this.withBorder(BeTitledBorder(
                border.title, border.insideInsets.left, border.outsideInsets.toBeMargin()))
        }
        if (border is NamedBorder) {
            if (border.name == JBUI.CurrentTheme.StatusBar.Widget.borderName()) {
                return this
            }
            @Suppress("SpellCheckingInspection")
            if (border.name == JBUI.CurrentTheme.StatusBar.Widget.iconBorderName()) {
                return this
            }
        }
        return withMargin(border.getBorderInsets(component))
    }

    // Size constraints are only transferred for popups and tree grids
    private fun BeConversionContext.shouldConvertSizeConstraints(): Boolean = when (this) {
        BeConversionContext.POPUP, BeConversionContext.TREE_GRID -> true
        else -> false
    }

    /**
     * Only sizes explicitly set on the component are copied, and only when both sides are
     * positive; for example, a preferred size of 200x0 is ignored. Each step wraps the result of
     * the one before it, in the order preferred, maximum, minimum.
     */
    fun BeControl.withSizeConstraints(
        component: JComponent,
        conversionContext: BeConversionContext
    ): BeControl {
        if (!conversionContext.shouldConvertSizeConstraints()) {
            return this
        }

        var updatedControl = this
        if (component.isPreferredSizeSet) {
            val preferredSize = component.preferredSize
            if (isNotEmptySize(preferredSize)) {
                updatedControl = updatedControl.withPreferredSize(preferredSize.width,  preferredSize.height)
            }
        }
        if (component.isMaximumSizeSet) {
            val maximumSize = component.maximumSize
            if (isNotEmptySize(maximumSize)) {
                updatedControl = updatedControl.withMaxSize(maximumSize.width, maximumSize.height)
            }
        }
        if (component.isMinimumSizeSet) {
            val minimumSize = component.minimumSize
            if (isNotEmptySize(minimumSize)) {
                updatedControl = updatedControl.withMinSize(minimumSize.width, minimumSize.height)
            }
        }
        return updatedControl
    }

    /**
     * Rich text keeps the foreground only when it is not a UIResource, and labels get plain text.
     * Other BeAbstractText kinds get no text, but processMnemonic has already run, so their
     * shortcut index may still be set.
     */
    internal fun BeAbstractText.setTextFrom(
        @Nls text: String?,
        currentForeground: Color? = null,
        mnemonicIndex: Int = -1
    ) {
        val processedString = processMnemonic(text, mnemonicIndex)
        if (this is BeRichText) {
            this.text.set(processedString.toRichText(currentForeground.getCustomForeground()))
        } else if (this is BeLabel) {
            this.text.set(processedString)
        }
    }

    /**
     * Stores the mnemonic position of the text as the shortcut index and returns the text to display.
     */
    private fun BeAbstractText.processMnemonic(@Nls text: String?, mnemonicIndex: Int): String {
        // Null text is treated as empty.
        val stringToProcess = text ?: ""
        // Text that starts with this decoded prefix, compared ignoring case, is returned unchanged
        // and the shortcut index is left alone.
        if (stringToProcess.startsWith(decodeString(1431022260 - 31609, -1431022260 + 36721, 27811344249933L.toInt()), ignoreCase = true)) {
            return stringToProcess
        }
        // With an explicit index such as 2, that index is stored and the text is returned as
        // given. With a negative index, UIUtil derives the index from the text and the mnemonic
        // marker is stripped.
        val updatedMnemonicIndex = if (mnemonicIndex >= 0) mnemonicIndex else UIUtil.getDisplayMnemonicIndex(stringToProcess)
        val textWithRemovedMnemonic = if (mnemonicIndex < 0) UIUtil.removeMnemonic(stringToProcess) else stringToProcess
        shortcutIndex.set(updatedMnemonicIndex)
        return textWithRemovedMnemonic
    }

    /**
     * An explicitly set color is returned as is. A UIResource color, which comes from the look and
     * feel, yields null, and so does a null receiver.
     */
    internal fun Color?.getCustomForeground(): Color? {
        return if (this !is UIResource) {
            this
        } else {
            null
        }
    }

    /**
     * Uses controlId unless it is empty; otherwise it uses the string form of dataId, or an empty
     * string when dataId has no value.
     */
    internal fun BeControl.getControlOrDataId(): String =
        controlId.value.ifEmpty { dataId.valueOrNull?.toString().orEmpty() }

    /**
     * Builds a left-button SyntheticClickEvent at the center of bounds, or at (0, 0) when bounds
     * is null, and dispatches it through the IDE event queue. clickCount is passed through
     * unchanged, so 2 produces a double click.
     */
    internal fun JComponent.sendSyntheticClick(clickCount: Int, bounds: Rectangle?) {
        val point = bounds?.center ?: Point()
        // The event timestamp is obtained through a reflective call
        val arguments = ReflectiveCalls.arguments()
        val method = ReflectiveCalls.findMethod(-3710806698023735007L, 4484737060169L)
        val time = try {
            method.invoke(null, *arguments) as Long
        } catch (e: InvocationTargetException) {
            // Rethrows the exception raised inside the invoked method instead of the reflection
            // wrapper.
            throw e.targetException
        }
        val popupTrigger = false

        val event = ClickListener.SyntheticClickEvent(
            this,
            time,
            InputEvent.BUTTON1_DOWN_MASK,
            point.x,
            point.y,
            clickCount,
            popupTrigger,
            MouseEvent.BUTTON1
        )
        IdeEventQueue.getInstance().dispatchEvent(event)
    }

    /**
     * Returns true if the window of the component, or one of its owners, is modal,
     * or if the window is marked as the settings host window.
     */
    internal fun isComponentInModalWindowLikeContext(component: Component?): Boolean {
        // A null component, or one with no window ancestor, is never treated as modal.
        if (component == null) return false
        val window = SwingUtilities.getWindowAncestor(component) ?: return false
        if (isWindowOrItsAncestorModal(window)) return true
        // A window that is not modal still counts when its root pane has the settings host client
        // property set to true; a missing root pane or a non-RootPaneContainer window yields
        // false.
        return when (window) {
            is RootPaneContainer -> (window.rootPane ?: return false).getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true
            else -> false
        }
    }

    /**
     * Walks up the owner chain recursively. A modal Dialog anywhere on the chain returns true, and
     * a window without an owner ends the walk with false. Windows that are not dialogs are not
     * modal themselves, but their owners are still checked.
     */
    internal fun isWindowOrItsAncestorModal(window: Window): Boolean {
        if (window is Dialog) {
            if (window.isModal) return true
        }
        val parent = window.owner ?: return false
        return isWindowOrItsAncestorModal(parent)
    }

    /**
     * Both sides must be positive, so a zero or negative width or height makes the size count as
     * empty.
     */
    private fun isNotEmptySize(size: Dimension): Boolean = size.width > 0 && size.height > 0

    // Unpacks the two packed string blocks; each segment after the first is prefixed by its length
    private fun unpackEncodedStrings(): Array<String?> {
        val strings = arrayOfNulls<String>(19)
        var count = 0
        // Each Triple holds the packed characters, the length of the first segment and a per-block
        // key. Segments fill consecutive slots of strings in order, so the order of the blocks
        // fixes the slot indices that decodeString relies on.
        for ((packed, firstLength, blockKey) in listOf(Triple("^\u0005\u0013\u001b\u0022\u000e\u0001^\u0001^\u0001^\u0001^\u0001^\u0001^\u0001^\u0001^\u0001^\u0001^\u0001^\u0001^\u0001^\u0001^\u0001^\u0006\u0012}U\u001c|\u0010", 6, 7), Triple("Q\u000a\u001c\u0014-\u0001,Q\u000a\u001c\u0014-\u0001,Q\u000a\u001c\u0014-", 19, 8))) {
            var position = 0
            var length = firstLength
            while (true) {
                val chars = packed.substring(position, position + length).toCharArray()
                for (i in chars.indices) {
                    // Each character is XORed with the block key combined with a position key that
                    // repeats every 7 characters; for example, character 8 of a segment uses
                    // segmentKey(1).
                    chars[i] = (chars[i].code xor (blockKey xor segmentKey(i % 7))).toChar()
                }
                strings[count++] = String(chars).intern()
                position += length
                // At the end of the block the loop stops. Otherwise the next character gives the
                // length of the following segment and is skipped before that segment is read.
                if (position >= packed.length) break
                length = packed[position].code
                position++
            }
        }
        return strings
    }

    /**
     * Position keys for unpackEncodedStrings, whose callers pass only 0 to 6; index 6 falls to the
     * else branch.
     */
    private fun segmentKey(index: Int): Int = when (index) {
        0 -> 89
        1 -> 2
        2 -> 20
        3 -> 28
        4 -> 37
        5 -> 9
        else -> 36
    }

    // Decodes a packed string on first use and caches the result
    private fun decodeString(id: Int, key: Int, seed: Int): String {
        // The slot is derived from id, seed and a constant, masked to 16 bits. The result must
        // fall within the 19 slots, or the array access throws.
        val index = (id xor seed xor 0x5b66) and 0xffff
        // Later calls return the cached string, so each slot is decoded at most once.
        decodedStrings[index]?.let { return it }
        // The non-null assertion throws if unpackEncodedStrings never filled this slot.
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the first packed character selects a rotation from rotationSeed, and
        // that rotation is subtracted from both starting keys.
        val rotation = rotationSeed(chars[0].code and 0xff)
        val mixedKey = key xor seed
        // Even positions start from the low byte of key xor seed, and odd positions from the byte
        // above it. A negative result wraps by adding 256, so 10 - 75 becomes 191.
        var evenKey = (mixedKey and 0xff) - rotation
        if (evenKey < 0) {
            evenKey += 256
        }
        var oddKey = ((mixedKey and 0xffff) ushr 8) - rotation
        if (oddKey < 0) {
            oddKey += 256
        }
        // Each character is XORed with the current key for its parity. That key is then rotated
        // right by 3 within 8 bits and mixed with the decoded character, so every output depends
        // on all earlier characters of the same parity.
        for (i in chars.indices) {
            if (i % 2 == 0) {
                chars[i] = (chars[i].code xor evenKey).toChar()
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
            } else {
                chars[i] = (chars[i].code xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
            }
        }
        // The result is interned and cached before it is returned.
        val decoded = String(chars).intern()
        decodedStrings[index] = decoded
        return decoded
    }

    /**
     * A fixed byte-to-byte mapping used by decodeString. Inputs 0 to 254 are listed; anything
     * else, in practice 255, maps to 182.
     */
    private fun rotationSeed(value: Int): Int = when (value) {
        0 -> 75; 1 -> 169; 2 -> 231; 3 -> 214; 4 -> 198; 5 -> 216; 6 -> 32; 7 -> 73; 8 -> 226; 9 -> 77
        10 -> 152; 11 -> 107; 12 -> 33; 13 -> 224; 14 -> 68; 15 -> 207; 16 -> 89; 17 -> 39; 18 -> 79; 19 -> 209
        20 -> 122; 21 -> 215; 22 -> 203; 23 -> 123; 24 -> 97; 25 -> 43; 26 -> 20; 27 -> 50; 28 -> 177; 29 -> 241
        30 -> 51; 31 -> 211; 32 -> 99; 33 -> 233; 34 -> 28; 35 -> 144; 36 -> 249; 37 -> 11; 38 -> 10; 39 -> 47
        40 -> 186; 41 -> 114; 42 -> 192; 43 -> 206; 44 -> 237; 45 -> 171; 46 -> 251; 47 -> 82; 48 -> 131; 49 -> 243
        50 -> 229; 51 -> 35; 52 -> 155; 53 -> 30; 54 -> 60; 55 -> 199; 56 -> 24; 57 -> 115; 58 -> 21; 59 -> 236
        60 -> 113; 61 -> 71; 62 -> 81; 63 -> 194; 64 -> 146; 65 -> 252; 66 -> 42; 67 -> 80; 68 -> 156; 69 -> 92
        70 -> 90; 71 -> 172; 72 -> 110; 73 -> 31; 74 -> 239; 75 -> 124; 76 -> 128; 77 -> 85; 78 -> 18; 79 -> 135
        80 -> 29; 81 -> 222; 82 -> 119; 83 -> 64; 84 -> 16; 85 -> 19; 86 -> 63; 87 -> 17; 88 -> 105; 89 -> 204
        90 -> 12; 91 -> 112; 92 -> 48; 93 -> 103; 94 -> 178; 95 -> 44; 96 -> 70; 97 -> 242; 98 -> 235; 99 -> 118
        100 -> 15; 101 -> 196; 102 -> 202; 103 -> 104; 104 -> 234; 105 -> 25; 106 -> 148; 107 -> 189; 108 -> 2; 109 -> 201
        110 -> 61; 111 -> 184; 112 -> 65; 113 -> 84; 114 -> 133; 115 -> 106; 116 -> 137; 117 -> 161; 118 -> 9; 119 -> 120
        120 -> 238; 121 -> 13; 122 -> 8; 123 -> 109; 124 -> 248; 125 -> 86; 126 -> 0; 127 -> 5; 128 -> 176; 129 -> 1
        130 -> 7; 131 -> 232; 132 -> 195; 133 -> 36; 134 -> 163; 135 -> 223; 136 -> 49; 137 -> 76; 138 -> 245; 139 -> 174
        140 -> 190; 141 -> 54; 142 -> 220; 143 -> 180; 144 -> 253; 145 -> 130; 146 -> 165; 147 -> 175; 148 -> 143; 149 -> 227
        150 -> 219; 151 -> 55; 152 -> 173; 153 -> 4; 154 -> 142; 155 -> 139; 156 -> 197; 157 -> 98; 158 -> 167; 159 -> 136
        160 -> 255; 161 -> 94; 162 -> 53; 163 -> 45; 164 -> 41; 165 -> 147; 166 -> 230; 167 -> 67; 168 -> 14; 169 -> 181
        170 -> 162; 171 -> 246; 172 -> 72; 173 -> 78; 174 -> 138; 175 -> 66; 176 -> 58; 177 -> 221; 178 -> 74; 179 -> 129
        180 -> 57; 181 -> 40; 182 -> 154; 183 -> 96; 184 -> 46; 185 -> 125; 186 -> 157; 187 -> 153; 188 -> 225; 189 -> 159
        190 -> 166; 191 -> 218; 192 -> 200; 193 -> 108; 194 -> 191; 195 -> 121; 196 -> 102; 197 -> 127; 198 -> 95; 199 -> 170
        200 -> 93; 201 -> 149; 202 -> 101; 203 -> 217; 204 -> 83; 205 -> 62; 206 -> 117; 207 -> 38; 208 -> 100; 209 -> 210
        210 -> 132; 211 -> 205; 212 -> 91; 213 -> 158; 214 -> 179; 215 -> 187; 216 -> 87; 217 -> 6; 218 -> 27; 219 -> 188
        220 -> 23; 221 -> 193; 222 -> 212; 223 -> 183; 224 -> 151; 225 -> 126; 226 -> 111; 227 -> 250; 228 -> 213; 229 -> 150
        230 -> 141; 231 -> 168; 232 -> 134; 233 -> 185; 234 -> 244; 235 -> 164; 236 -> 22; 237 -> 88; 238 -> 116; 239 -> 208
        240 -> 34; 241 -> 240; 242 -> 247; 243 -> 140; 244 -> 37; 245 -> 3; 246 -> 228; 247 -> 59; 248 -> 254; 249 -> 56
        250 -> 69; 251 -> 145; 252 -> 52; 253 -> 26; 254 -> 160
        else -> 182
    }
}
