// Stand-in for the IDE's cached intentions of an editor: the groups of actions Alt+Enter shows, and how a chosen one is run.
package com.intellij.codeInsight.intention.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.actionSystem.ShortcutProvider
import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Iconable
import com.intellij.psi.PsiFile
import javax.swing.Icon

class IntentionActionWithTextCaching(
  val action: IntentionAction,
  val optionActions: List<IntentionAction> = emptyList(),
  val fixOffset: Int = -1,
) {
  val text: String = action.text

  companion object {
    @JvmStatic fun getShortcutSet(action: IntentionAction): ShortcutSet? = (action as? ShortcutProvider)?.shortcut
  }
}

class CachedIntentions {
  val errorFixes: MutableSet<IntentionActionWithTextCaching> = LinkedHashSet()
  val inspectionFixes: MutableSet<IntentionActionWithTextCaching> = LinkedHashSet()
  val intentions: MutableSet<IntentionActionWithTextCaching> = LinkedHashSet()
  val gutters: MutableSet<IntentionActionWithTextCaching> = LinkedHashSet()
  val notifications: MutableSet<IntentionActionWithTextCaching> = LinkedHashSet()

  val allActions: List<IntentionActionWithTextCaching> get() = (errorFixes + inspectionFixes + intentions + gutters + notifications).toList()

  /**
   * Gives null unless the action is Iconable, while the platform falls back to a default icon for
   * the action's group.
   */
  fun getIcon(value: IntentionActionWithTextCaching): Icon? = (value.action as? Iconable)?.getIcon(0)
}

object ShowIntentionActionsHandler {
  /** Runs [action] on [file] in [editor] if it is available there. */
  @JvmStatic fun chooseActionAndInvoke(file: PsiFile, editor: Editor?, action: IntentionAction, text: String): Boolean {
    if (!action.isAvailable(file.project, editor, file)) return false
    // Invokes the action directly, without the command and write action the platform handler runs
    // it in.
    action.invoke(file.project, editor, file)
    return true
  }
}
