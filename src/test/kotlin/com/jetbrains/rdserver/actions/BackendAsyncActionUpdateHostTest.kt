/*
 * Tests dumpUpdateSessionCaches over a SuspendingUpdateSession. The first test fills the caches
 * for a group and checks three lists: child refs, presentations and inline actions. The second
 * checks that an error is logged for a target group with no cached children, and for a composite
 * whose child group was never updated.
 */
package com.jetbrains.rdserver.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientType
import com.jetbrains.rd.ide.model.ActionPresentationModel
import com.jetbrains.rd.ide.model.ActionRefModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import com.jetbrains.rd.ide.model.SeparatorModel
import com.jetbrains.rdserver.withLoggedErrors
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackendAsyncActionUpdateHostTest {
  /**
   * A guest session that the converter and every dump call share.
   */
  private val session = ClientAppSession(ClientId("guest"), ClientType.GUEST)
  private val converter = BackendActionConverter(session)

  private fun group(vararg children: AnAction) = object : ActionGroup("Group") {
    override fun getChildren() = children.toList()
  }

  /**
   * Registration gives the action a fixed id, which the expected models use.
   */
  private fun <T : AnAction> registered(id: String, action: T) = action.also { ActionManager.getInstance().registerAction(id, it) }

  private fun dump(updateSession: SuspendingUpdateSession, target: ActionGroup? = null) = runBlocking {
    // The dump runs inside runBlocking, so each test can call it from plain code.
    dumpUpdateSessionCaches(updateSession, session, converter, BackendActionConverter.Options(), target)
  }

  @Test
  fun `the caches give presentations, children and inline actions without separators and frontend-only actions`() {
    val open = registered("test.Open", AnAction("Open"))
    val inline = registered("test.Inline", AnAction("Inline"))
    val dynamic = AnAction("Dynamic")
    val frontend = object : AnAction("Frontend"), ActionRemoteBehaviorSpecification {
      override val behavior = ActionRemoteBehavior.FrontendOnly
    }
    val separator = Separator()
    val group = registered("test.Group", group(open, separator, frontend, dynamic))
    // Inline actions are attached through the template presentation's INLINE_ACTIONS client
    // property.
    open.templatePresentation.putClientProperty(ActionUtil.INLINE_ACTIONS, listOf(inline))
    val updateSession = SuspendingUpdateSession()
    runBlocking {
      // Only the children and the children's presentations are computed here; the dump still
      // reports the group's own presentation.
      updateSession.childrenSuspend(group)
      for (action in group.getChildren()) updateSession.presentationSuspend(action)
    }

    val (presentations, children, inlineActions) = dump(updateSession, group)

    // The unregistered action's id is unknown in advance, so it is read from index 2: Open, the
    // separator, then Dynamic, with the frontend-only action gone.
    val dynamicId = (children.single().children[2] as ActionRefModel).id
    assertEquals(listOf(GroupIdAndChildrenModel("test.Group", listOf(ActionRefModel("test.Open", false), SeparatorModel, ActionRefModel(dynamicId, false)))),
                 children)
    // Presentations follow child order without the separator, and the target group comes last.
    assertEquals(listOf("test.Open" to "Open", dynamicId to "Dynamic", "test.Group" to "Group"),
                 presentations.map { it.id to it.presentation.text })
    assertEquals(ActionPresentationModel("Group", true, true), presentations.last().presentation)
    // Inline actions are grouped under their owner's id.
    assertEquals(listOf(GroupIdAndChildrenModel("test.Open", listOf(ActionRefModel("test.Inline", false)))), inlineActions)
  }

  @Test
  fun `a target group with no result or with child groups not updated is reported`() {
    // Only ERROR messages from this category are collected, and only while the block runs.
    withLoggedErrors(BackendAsyncActionHost::class.java) { errors ->
      val empty = registered("test.Empty", group())
      // Nothing was computed in this session, so the target has no cached result and one error
      // naming test.Empty is expected.
      dump(SuspendingUpdateSession(), empty)
      assertEquals(1, errors.size)
      assertTrue(errors.single().endsWith("test.Empty"))

      val updated = registered("test.Updated", group(AnAction("A")))
      val notUpdated = registered("test.NotUpdated", group(AnAction("B")))
      val updateSession = SuspendingUpdateSession()
      runBlocking { updateSession.childrenSuspend(updated) }
      // Only test.Updated had its children computed, so the second error, added to the same list,
      // names test.NotUpdated.
      dump(updateSession, CompositeIdWrapperGroup("test.Composite", listOf(updated, notUpdated)))
      assertEquals(2, errors.size)
      assertTrue(errors.last().endsWith("test.NotUpdated"))
    }
  }
}
