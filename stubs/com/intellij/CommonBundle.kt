// Stand-in for the IDE's common texts: the standard button texts.
package com.intellij

object CommonBundle {
  @JvmStatic fun getCancelButtonText(): String = "Cancel"
}
