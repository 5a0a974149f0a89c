/*
 * Converts a Swing JComboBox into a remote UI model control, producing an editor combo box when
 * the Swing box is editable and a plain combo box otherwise. convert builds the control, copies
 * the enabled flag, tracks default properties and one client property that drives validation
 * state, and may wrap the result in an empty border. Selections made on the model side are written
 * back to the Swing selectedIndex between the optional beforeModelChange and afterModelChange
 * callbacks. For the non-editable case, a list-data listener tied to the lifetime rebuilds the
 * items whenever the Swing model changes. Property keys and values are held encoded in the
 * companion object and decoded on first use into a cache.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlWithValidationOnProperty
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeEmptyBorder
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil.trackComponentDefaultProperties
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil.trackComponentNamedProperty

import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

class JComboBoxConverter<T> : RdConverter<JComboBox<T>> {
  override fun convert(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // isEditable is read once here, so toggling it later does not switch between the two model
    // types.
    val control: BeControlWithValidationOnProperty = if(!component.isEditable){
      getNonEditable(component, lifetime, trackOptions)
    } else {
      getEditable(component, lifetime, trackOptions)
    }.apply {
      enabled.set(component.isEnabled)
    }

    component.trackComponentDefaultProperties(trackOptions, control, lifetime)
    // Two specific string values map to error and warning and null maps to passed; any other value
    // matches no branch and leaves the current validationResult unchanged.
    component.trackComponentNamedProperty(decodeString(986957100 + 21018, 986957100 + 20232, 34944840917713L.toInt()),
                                          trackOptions, lifetime) {
      when(it) {
        decodeString(1923583320 + 32368, 1923583320 + (-11823).toChar().code, 58958939717211L.toInt()) ->
          control.validationResult.set(ValidationResult(ValidationStates.validationError))
        decodeString(1923583320 + 32367, 1923583320 + (-19023).toChar().code, 58958939717211L.toInt()) ->
          control.validationResult.set(ValidationResult(ValidationStates.validationWarning))
        null -> control.validationResult.set(ValidationResult(ValidationStates.validationPassed))
      }
    }

    // Only a value equal to Boolean true adds the empty border; null or any other value returns
    // the bare control.
    if(component.getClientProperty(decodeString(986957100 + 21013, -986957100 + -(-19121).toChar().code,
                                                34944840917713L.toInt())) == true) {
      return control.withBorder(BeEmptyBorder())
    }
    return control
  }

  private fun getEditable(component: JComboBox<T>, lifetime: Lifetime, trackOptions: TrackOptions): BeEditorComboBox {
    // Each item is rendered through the combo's own renderer into a throwaway JList, unselected
    // and unfocused, then converted with fresh TrackOptions from the same session with the flag
    // false instead of the caller's options.
    val renderValues = component.convertItems { value, index ->
      component.renderer
        .getListCellRendererComponent(JList(), value, index, false, false)
        .toBeModel(TrackOptions(trackOptions.session,false), lifetime)
    }
    // Unlike the item renderings, the editor component is converted with the caller's
    // trackOptions.
    val editor = component.editor.editorComponent.toBeModel(trackOptions, lifetime)

    return BeEditorComboBox(editor).apply {
      // Items are captured once; this path adds no list-data listener, so later Swing model
      // changes do not reach values.
      values.addAll(renderValues)
      validationStyle.set(ValidationStyle.Border)
      // Unlike the non-editable path, this write-back does not check modelChangeTrack.
      selectedIndex.change.advise(lifetime){
        trackOptions.beforeModelChange?.invoke()
        component.selectedIndex = it
        trackOptions.afterModelChange?.invoke()
      }
    }
  }

  private fun getNonEditable(component: JComboBox<T>, lifetime: Lifetime, trackOptions: TrackOptions): BeComboBox {
    // A local function so updateItems can repeat exactly the same rendering.
    fun convertNonEditableItems() = component.convertItems { value, index ->
      component.renderer
        .getListCellRendererComponent(JList(), value, index, false, false)
        .toBeModel(TrackOptions(trackOptions.session, false), lifetime)
    }

    // Kept mutable because the listener replaces its contents and the selection callback looks up
    // indices in it.
    val renderValues = convertNonEditableItems().toMutableList()

    // Fallback chain: the selected rendering; if selectedIndex is -1 or out of range, the first
    // item; if the model is empty, a rendering of null at index 0. Example: three items with
    // selectedIndex -1 give renderValues[0].
    val selectedItem = renderValues.getOrNull(component.selectedIndex)
                       ?: renderValues.firstOrNull()
                       ?: component.renderer
                         .getListCellRendererComponent(JList(), null, 0, false, false)
                         .toBeModel(trackOptions, lifetime)

    return lifetime.combobox(
      renderValues,
      selectedItem,
      "",
      {
        // With modelChangeTrack off, model-side selections never reach Swing.
        if(trackOptions.modelChangeTrack){
          trackOptions.beforeModelChange?.invoke()

          // A provider result that is not a JComboBox, or a null result, falls back to the
          // converted component.
          val comboBox = trackOptions.modelChangeComponentProvider?.invoke() as? JComboBox<*> ?: component

          // indexOf matches by equality against the current renderValues; an item not found gives
          // -1, which clears the Swing selection.
          comboBox.selectedIndex = renderValues.indexOf(it)

          trackOptions.afterModelChange?.invoke()
        }
      },
      { it }
    ).apply {
      if(trackOptions.componentChangeTrack){
        // Keeps the remote items in sync with the Swing model
        val listener = object : ListDataListener {
          override fun intervalAdded(e: ListDataEvent?) = updateItems()
          override fun intervalRemoved(e: ListDataEvent?) = updateItems()
          override fun contentsChanged(e: ListDataEvent?) = updateItems()

          // Any event triggers a full re-render of every item, and both lists are refilled
          // together so indices in renderValues stay aligned with the remote values.
          private fun updateItems() {
            val items = convertNonEditableItems()
            renderValues.clear()
            renderValues.addAll(items)
            this@apply.values.clear()
            this@apply.values.addAll(items)
          }
        }

        // Adding and removing the listener are paired on the lifetime so it is detached when the
        // converted control's lifetime ends.
        lifetime.bracketIfAlive({
                                  component.model.addListDataListener(listener)
                                },
                                { component.model.removeListDataListener(listener) })
      }
    }
  }

  /**
   * Items are read straight from the model for indices 0 until size, each passed with its own
   * index.
   */
  private fun <R> JComboBox<T>.convertItems(itemConverter: (value: T, index: Int) -> R): List<R> {
    val size = this.model.size
    val list = mutableListOf<R>()
    for (i in 0 until size) {
      list.add(itemConverter(this.model.getElementAt(i), i))
    }
    return list
  }

  // Strings are kept encoded and decoded lazily on first use
  companion object {
    /**
     * Cycled by position (j % 7) in unpackStrings, so the eighth character reuses the first key.
     */
    private val SEGMENT_KEYS = intArrayOf(9, 122, 75, 93, 114, 21, 16)

    /**
     * The 256 entries cover every value of the low byte used as an index in decodeString, so that
     * lookup cannot go out of range.
     */
    private val CHAR_SEEDS = intArrayOf(
      234, 240, 128, 181, 56, 182, 9, 51, 148, 167,
      96, 99, 219, 111, 22, 171, 186, 210, 158, 197,
      42, 1, 168, 83, 250, 49, 77, 125, 90, 164,
      178, 248, 255, 79, 48, 115, 120, 143, 30, 57,
      0, 152, 238, 216, 161, 50, 251, 124, 155, 53,
      156, 187, 24, 97, 132, 76, 40, 136, 179, 204,
      21, 28, 44, 19, 5, 117, 157, 195, 160, 112,
      63, 92, 69, 174, 23, 173, 236, 232, 116, 26,
      102, 191, 58, 139, 213, 243, 98, 131, 200, 166,
      163, 199, 70, 47, 59, 3, 222, 60, 249, 184,
      198, 46, 62, 108, 94, 93, 95, 105, 153, 65,
      12, 100, 147, 215, 127, 110, 154, 176, 169, 61,
      172, 20, 36, 237, 126, 33, 80, 196, 202, 253,
      242, 177, 135, 32, 225, 11, 129, 41, 227, 205,
      89, 209, 10, 7, 4, 239, 183, 18, 31, 71,
      29, 37, 144, 74, 138, 149, 17, 84, 162, 233,
      122, 218, 64, 109, 207, 137, 134, 170, 185, 104,
      211, 34, 15, 159, 241, 231, 86, 91, 45, 220,
      151, 113, 217, 141, 52, 189, 244, 85, 223, 252,
      165, 228, 150, 123, 27, 203, 230, 73, 145, 133,
      82, 246, 101, 8, 175, 130, 206, 224, 14, 13,
      38, 118, 68, 119, 212, 192, 43, 245, 114, 25,
      107, 254, 66, 188, 214, 121, 75, 247, 72, 35,
      88, 78, 54, 194, 142, 81, 235, 55, 201, 103,
      6, 221, 180, 146, 16, 190, 39, 226, 229, 67,
      106, 193, 87, 2, 208, 140
    )

    /**
     * Both arrays share one index; init fills the encoded slots and decodeString fills the decoded
     * slots lazily.
     */
    private val encodedStrings = arrayOfNulls<String>(11)
    private val decodedStrings = arrayOfNulls<String>(11)

    init {
      // The first call fills slots from 0 and returns the next free slot, where the second call
      // continues.
      val filled = unpackStrings("o\u001c-;\u0014svo\u001c\u0001o\u0001o\u0012\u0019\u0092\u008f\u00ac\u00b2.\u00b2#I\u0019\u001c\u0007\u0009\u00e2\u0097\u001d\u00bd:\u0016\u0015\u009c\u000em\u0090\u0016\u008a.\u00f1\u00a9\u0098\u001c\u0001\u0005Y\u0094\u00b2\u00b0B[.\u00d0\u0001o\u0001o\u0005pGu\u0003Q\u0007 ^/P\u0001\u00d3\u00f7", 9, 102, 0)
      unpackStrings("h\u001b", 2, 97, filled)
    }

    // Splits length-prefixed segments and removes the first encoding layer
    private fun unpackStrings(data: String, firstLength: Int, seed: Int, offset: Int): Int {
      var count = offset
      var length = firstLength
      var start = 0
      while (true) {
        val chars = data.substring(start, start + length).toCharArray()
        var j = 0
        do {
          // Each character is XORed with seed xor SEGMENT_KEYS[j % 7]; the same mask is needed to
          // reverse it.
          chars[j] = (chars[j].code xor (seed xor SEGMENT_KEYS[j % 7])).toChar()
          j++
        } while (j < chars.size)
        encodedStrings[count++] = String(chars).intern()
        start += length
        if (start >= data.length) return count
        // After each segment, the next character's code gives the length of the following segment.
        length = data[start].code
        start++
      }
    }

    private fun decodeString(selector: Int, keyBits: Int, salt: Int): String {
      // Callers must pass arguments whose combined value lands within the 11 slots.
      val index = (selector xor salt xor 0x7594) and 0xffff
      val cached = decodedStrings[index]
      if (cached != null) return cached

      val chars = encodedStrings[index]!!.toCharArray()
      val seed = CHAR_SEEDS[chars[0].code and 0xff]
      val mixed = keyBits xor salt
      // Keys come from the low and second bytes of keyBits xor salt minus the seed, wrapped into
      // 0..255; a low byte of 10 with seed 30 gives -20, then 236.
      var evenKey = (mixed and 0xff) - seed
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - seed
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by 3 within a byte and mixed with the decoded character, so
          // each key depends on every earlier character at the same parity; key 9 with character 0
          // becomes 33.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Interned and cached so later calls with the same index return without decoding.
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
