// Stand-in for the IDE's "run inspection" intention: it would open the IDE's inspection dialog on the host, which the stand-in has not.
package com.intellij.codeInspection.actions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class RunInspectionIntention(private val inspectionName: String) : IntentionAction {
  override val text: String get() = "Run inspection '$inspectionName'"
  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {}
}
