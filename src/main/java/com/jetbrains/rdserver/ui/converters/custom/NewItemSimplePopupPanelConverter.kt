/*
 * Turns a Swing new-item popup panel into a remote UI model made of a text box and, when there is
 * a real choice to make, a selectable list. convert walks the panel's child components depth
 * first, converts each one, and takes the first text box and first tree grid from the results.
 * Enter in the text box and double-click on the list both run the panel's apply action. The
 * companion object unpacks a packed string table once at class load and decodes single entries on
 * demand for the fallback label's message key.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.ui.bedsl.withCustomShortcut
import com.jetbrains.rd.ui.bedsl.withDoubleClick
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import javax.swing.JComponent

/**
 * Chooses among text box alone, list alone, or both stacked, depending on which models the
 * traversal found.
 */
class NewItemSimplePopupPanelConverter : RdConverter<NewItemSimplePopupPanel> {
    override fun convert(
        component: NewItemSimplePopupPanel,
        trackOptions: TrackOptions,
        lifetime: Lifetime,
    ): BeControl {
        // Each JComponent is converted separately and expanded with all of its model descendants,
        // so the combined list holds every model under every child component.
        val models = TreeTraverse.descendantsDfs(component) { childComponents(it) }.map { convertModels(trackOptions, lifetime, it) }.flatten()
        val textBox = models.filterIsInstance(BeTextBox::class.java).firstOrNull()
        // Only the first text box found gets the inner-border validation style.
        textBox?.validationStyle?.set(ValidationStyle.InnerBorder)

        val list = models.filterIsInstance(BeTreeGrid::class.java).firstOrNull()

        // Stays null when no text box was found; the when below relies on that null to pick its
        // branch.
        val textBoxBehaviorWrapper = textBox
            ?.withCustomShortcut(lifetime, CommonShortcuts.ENTER, true) {
                component.applyAction.consume(null)
            }

        // If this when yields null (no text box, and no list or a list with at most one top-level
        // child), the elvis after it returns a label with a bundle message instead.
        return when {
            list == null ->
                textBoxBehaviorWrapper
            // With zero or one top-level entries the list is dropped, since there is nothing to
            // pick between.
            list.fakeRoot.children.isEmpty() || list.fakeRoot.children.size == 1 ->
                textBoxBehaviorWrapper
            textBoxBehaviorWrapper == null ->
                list
            else -> {
                list.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)
                // The lines are collected once, here, so the arrow-key handlers below step through
                // this fixed snapshot by index.
                list.descendantsOfType(BeTreeGridLine::class.java).toList().let { lines ->
                    textBoxBehaviorWrapper
                        .withCustomShortcut(lifetime, CommonShortcuts.getMoveUp(), true) {
                            // Up and Down move the selection while focus stays in the text box;
                            // with 3 lines, Up from index 0 wraps to index 2.
                            val current = lines.indexOfFirst { it.isSelected.value }
                            // With no line selected the shortcut does nothing.
                            if (current < 0) return@withCustomShortcut

                            // The old line is cleared first, so at most one line is selected by
                            // these handlers.
                            lines[current].isSelected.value = false
                            val indexToSelect = if (current == 0) lines.size - 1 else current - 1
                            lines[indexToSelect].isSelected.value = true
                        }
                        .withCustomShortcut(lifetime, CommonShortcuts.getMoveDown(), true) {
                            val current = lines.indexOfFirst { it.isSelected.value }
                            if (current < 0) return@withCustomShortcut

                            lines[current].isSelected.value = false
                            // Down from the last index wraps to 0; with 3 lines, index 2 goes to
                            // 0.
                            val indexToSelect = if (current == lines.size - 1) 0 else current + 1
                            lines[indexToSelect].isSelected.value = true
                        }

                }
                val listBehaviorWrapper = list.withDoubleClick(lifetime) {
                    component.applyAction.consume(null)
                }

                // Text box row sits above the list row.
                verticalGrid {
                    row { textBoxBehaviorWrapper }
                    row { listBehaviorWrapper }
                }
            }
        } ?: label(SplitBackendBundle.message(decodeString(589552860 - 13124, 589552860 - 3412, 43560147873719L.toInt())))
    }

    /**
     * Non-JComponent children are skipped, so the traversal neither converts them nor descends
     * into them.
     */
    private fun childComponents(comp: JComponent) =
        comp.components.filterIsInstance<JComponent>().asSequence()

    private fun convertModels(trackOptions: TrackOptions, lifetime: Lifetime, component: JComponent) =
        component.toBeModel(trackOptions, lifetime).descendants()

    companion object {
        // Per-position masks applied while unpacking the string table
        private val CHUNK_MASKS = intArrayOf(111, 51, 2, 42, 50, 41, 36)

        // Substitution table selected by the first character of an encoded string
        private val KEY_TABLE = intArrayOf(
            155, 212, 220, 169, 187, 141, 235, 151, 52, 231,
            85, 170, 180, 83, 59, 242, 8, 203, 122, 217,
            167, 116, 130, 186, 161, 88, 202, 252, 138, 125,
            41, 214, 248, 103, 128, 112, 143, 79, 255, 50,
            237, 227, 249, 38, 13, 226, 253, 4, 192, 121,
            175, 99, 93, 49, 243, 55, 188, 36, 106, 74,
            15, 68, 139, 27, 44, 196, 210, 133, 190, 150,
            48, 102, 78, 24, 144, 244, 182, 97, 238, 120,
            64, 172, 47, 156, 87, 54, 200, 146, 168, 89,
            84, 45, 213, 51, 46, 3, 53, 194, 176, 224,
            63, 23, 198, 110, 207, 81, 111, 131, 10, 159,
            72, 166, 77, 73, 247, 232, 2, 204, 154, 61,
            29, 124, 183, 148, 184, 108, 126, 199, 100, 245,
            42, 40, 91, 208, 225, 75, 56, 6, 60, 0,
            69, 86, 174, 114, 205, 58, 236, 90, 140, 25,
            57, 9, 185, 14, 209, 31, 142, 43, 147, 193,
            65, 211, 223, 105, 17, 117, 195, 118, 229, 18,
            16, 181, 162, 171, 177, 164, 179, 70, 165, 39,
            152, 135, 222, 178, 216, 201, 127, 22, 26, 241,
            221, 113, 254, 137, 20, 30, 94, 12, 189, 5,
            95, 163, 250, 21, 160, 239, 240, 129, 197, 104,
            107, 115, 230, 191, 158, 157, 153, 136, 62, 123,
            71, 228, 219, 66, 92, 37, 98, 119, 173, 234,
            215, 11, 19, 35, 76, 7, 233, 96, 218, 149,
            82, 80, 109, 33, 67, 206, 132, 246, 145, 34,
            32, 101, 28, 134, 251, 1,
        )

        // Packed entries, filled by init; entries in decodedStrings are indexed the same way.
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        // CHUNK_MASKS is declared above this block, so it is already set when unpackStrings reads
        // it here.
        init {
            val strings = arrayOfNulls<String>(11)
            var count = 0
            // The count returned by the first call is passed to the second, so its entries are
            // appended after the first call's entries.
            count = unpackStrings("y%\u0014<\u0024?2y%\u0001y\u0001y\u0001y\u00140H\u00e9vk\u00e9\u00fa4\u00db\u000dg\u0009\u00a3\u0099\u001fK^H\u00d9\u00b6", 9, 22, strings, count)
            unpackStrings("{'", 2, 20, strings, count)
            encodedStrings = strings
            decodedStrings = arrayOfNulls(11)
        }

        // Splits a length-prefixed packed string into chunks and unmasks each one
        private fun unpackStrings(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // The packed string is a run of chunks: the first chunk has length firstLength, and
            // each later chunk is preceded by one char holding its length.
            var count = start
            var length = firstLength
            var offset = 0
            while (true) {
                val chars = packed.substring(offset, offset + length).toCharArray()
                for (j in chars.indices) {
                    // Each char is xored with the key and a mask chosen by its position modulo 7.
                    chars[j] = (chars[j].code xor (key xor CHUNK_MASKS[j % 7])).toChar()
                }
                target[count++] = String(chars).intern()
                offset += length
                // Returns the next free slot in target once the packed string is used up.
                if (offset >= packed.length) return count
                length = packed[offset].code
                offset++
            }
        }

        // Decodes an entry of the string table on first use and caches it
        private fun decodeString(id: Int, seed: Int, salt: Int): String {
            // The index is masked to 16 bits; it must fall within the 11 entries of both arrays.
            val index = (id xor salt xor 0x462b) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The first char's low byte selects the key from KEY_TABLE.
                val key = KEY_TABLE[chars[0].code and 0xff]
                val mixed = seed xor salt
                // Byte subtraction wraps into 0..255; a low byte of 10 with key 200 gives -190,
                // raised to 66.
                var low = (mixed and 0xff) - key
                if (low < 0) {
                    low += 256
                }
                var high = ((mixed and 0xffff) ushr 8) - key
                if (high < 0) {
                    high += 256
                }
                // Even positions use the low stream and odd positions use the high stream. After
                // each char, that stream's byte is rotated right by 3 within 8 bits and xored with
                // the char just produced, so every output depends on the ones before it in its
                // stream.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor low).toChar()
                        low = ((low ushr 3 or (low shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor high).toChar()
                        high = ((high ushr 3 or (high shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Caching means each entry is decoded at most once on this path; later calls
                // return the stored string.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }
}
