// Stand-in for the IDE's Iconable: something with an icon of its own.
package com.intellij.openapi.util

import javax.swing.Icon

interface Iconable {
  fun getIcon(flags: Int): Icon?
}
