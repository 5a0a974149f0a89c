// Stand-in for the IDE's message dialogs: no window; a dialog answers with a settable value, by default its default button, as if the IDE user clicked it.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon
import javax.swing.UIManager

object Messages {
  const val OK = 0
  const val YES = 0
  const val NO = 1
  const val CANCEL = 2

  /** The button the next dialogs answer with; null: each dialog's default button. */
  @JvmStatic @Volatile var answer: Int? = null

  /** The message of the last dialog shown. */
  @JvmStatic @Volatile var lastMessage: String? = null
    private set

  @JvmStatic fun getWarningIcon(): Icon? = UIManager.getIcon("OptionPane.warningIcon")

  @JvmStatic fun showOkCancelDialog(project: Project?, message: String, title: String, okText: String, cancelText: String,
                                    icon: Icon?): Int = show(message, OK)

  private fun show(message: String, defaultButton: Int): Int {
    lastMessage = message
    return answer ?: defaultButton
  }

  @JvmStatic fun showYesNoDialog(message: String, title: String, icon: Icon?): Int = show(message, YES)

  @JvmStatic fun getErrorIcon(): Icon? = UIManager.getIcon("OptionPane.errorIcon")

  @JvmStatic fun showMessageDialog(project: Project?, message: String, title: String?, icon: Icon?) {
    show(message, OK)
  }
}
