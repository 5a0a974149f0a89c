/*
 * Builds the Alt+Enter menu model from a cached list holding one error fix with two options and
 * one plain intention, and checks what a guest and a controller are offered. The guest's model is
 * then used to expand the fix's submenu, preview the fix as a diff and run it, which edits the
 * document in place. Action is a no-op intention with fixed text. Fix has top priority, rewrites
 * "val" to "var" and previews that change.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.jetbrains.ide.model.popups.RdExpandSubmenuRequest
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.ide.model.popups.RdPopupMenuItemPriority
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import guest.GuestClient
import host.loadPlugin
import host.openProjectForGuest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class AltEnterMenuTest {
  private open class Action(override val text: String) : IntentionAction {
    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {}
  }

  private class Fix : Action("Make it var"), PriorityAction {
    override val priority = PriorityAction.Priority.TOP
    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
      // Replaces every "val" in the document.
      editor!!.document.text = editor.document.text.replace("val", "var")
    }
    override fun generatePreview(project: Project, editor: Editor, file: PsiFile) =
      IntentionPreviewInfo.CustomDiff(editor.document.text, editor.document.text.replace("val", "var"))
  }

  @Test
  fun `the menu of a fix with options and an intention runs and previews the fix`(@TempDir dir: File) {
    val project = Project("intentions").apply { loadPlugin(this) }
    // The document is backed by A.kt, written into the temp directory with a single line.
    val document = FileDocumentManager.getInstance().getDocument(VirtualFile(File(dir, "A.kt").apply { writeText("val x = 1") }.path))!!
    val editor = Editor(document)
    val cached = CachedIntentions().apply {
      // One error fix with a Suppress option and a run-inspection option, then one intention
      // without options.
      errorFixes.add(IntentionActionWithTextCaching(Fix(), listOf(Action("Suppress"), RunInspectionIntention("Unused"))))
      intentions.add(IntentionActionWithTextCaching(Action("Add type")))
    }
    // nanoTime makes each connection name unique, so the guest and controller sessions don't
    // clash.
    fun session(type: ClientType) = openProjectForGuest(GuestClient.connect("menu-$type-${System.nanoTime()}", type).session.also { loadPlugin(it) }, project)
    val model = AltEnterMenu(session(ClientType.GUEST), editor).createModel(LifetimeDefinition(), cached)

    val items = model.items.value!!.items
    assertEquals(listOf(RdPopupMenuItemKind.ErrorFix, RdPopupMenuItemKind.Intention), items.map { it.kind })
    // Only the fix has a priority, taken from PriorityAction; the plain intention has none.
    assertEquals(listOf(RdPopupMenuItemPriority.TOP, null), items.map { it.priority })
    assertEquals(listOf(true, false), items.map { it.hasSubmenu })
    // The guest sees only Suppress; the run-inspection option is left out, as the controller's
    // list below shows.
    assertEquals(listOf("Suppress"), items[0].children.map { it.text.text })
    val request = RdExpandSubmenuRequest(items[0].id)
    // Setting the request fills its submenu with the same options.
    model.expandSubmenu.set(request)
    assertEquals(listOf("Suppress"), request.submenu.value!!.items.value!!.items.map { it.text.text })
    assertTrue(model.isPrepared.value && request.submenu.value!!.isPrepared.value)

    // The preview comes back as a diff of the document before and after the change.
    assertEquals(RdIntentionPreviewInfo.Diff("val x = 1", "var x = 1"), runBlocking { model.previewItem.startSuspending(items[0].id) })
    // Execution reports success and rewrites the document.
    assertTrue(runBlocking { model.executeItem.startSuspending(items[0].id) })
    assertEquals("var x = 1", document.text)

    val controllerItems = AltEnterMenu(session(ClientType.CONTROLLER), editor).createModel(LifetimeDefinition(), cached).items.value!!.items
    // The controller also gets the run-inspection option, titled from the inspection name.
    assertEquals(listOf("Suppress", "Run inspection 'Unused'"), controllerItems[0].children.map { it.text.text })
  }
}
