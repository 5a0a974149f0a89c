// Stand-in for the IDE's intention preview computation: asks the intention for its preview.
package com.intellij.codeInsight.intention.impl.preview

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import java.util.concurrent.Callable

class IntentionPreviewComputable(
  private val project: Project,
  private val action: IntentionAction,
  private val file: PsiFile,
  private val editor: Editor,
  @Suppress("unused") private val fixOffset: Int,
) : Callable<IntentionPreviewInfo> {
  /**
   * Asks the action directly and ignores fixOffset, while the platform previews the change on a
   * copy of the file.
   */
  override fun call(): IntentionPreviewInfo = action.generatePreview(project, editor, file)
}
