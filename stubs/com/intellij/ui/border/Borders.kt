// Stand-in for the IDE's borders: a titled border with its inside and outside insets, and a border known by a name.
package com.intellij.ui.border

import com.intellij.util.ui.JBInsets
import java.awt.Insets
import javax.swing.border.Border
import javax.swing.border.TitledBorder

class IdeaTitledBorder(title: String?, indent: Int, val outsideInsets: Insets) : TitledBorder(title) {
  val insideInsets: Insets = JBInsets(0, indent, 0, 0)
}

class NamedBorder(val name: String, delegate: Border) : Border by delegate
