// Stand-in for the IDE's embedded browser: known here by its panel's type only.
package com.intellij.ui.jcef

import javax.swing.JPanel

class JBCefBrowser {
  class MyPanel : JPanel()
}
