/*
 * Checks that toProtocolModel turns each IntelliJ build event type into its matching protocol
 * model, with every id taken from the project's ThreadSafeIdHolder. The first test converts one
 * event of each kind and compares the converted fields as lists against expected values. Expected
 * ids come from the same holder through id(), so the test depends only on the holder giving an
 * equal value the same id each time. The second test covers a message event that has neither a
 * parent nor a navigatable.
 */
package com.jetbrains.rdserver.build

import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FileNavigatable
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.FailureResult
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.FinishEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.OutputBuildEvent
import com.intellij.build.events.ProgressBuildEvent
import com.intellij.build.events.SkippedResult
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.events.StartEvent
import com.intellij.build.events.SuccessResult
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.platform.codeWithMe.ThreadSafeIdHolder
import com.jetbrains.rdserver.withLoggedErrors
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackendBuildModelUtilsTest {
  private val project = Project("build")
  private val buildId = "build-1"
  /**
   * Returns the id the project's ThreadSafeIdHolder gives a value; the assertions compute expected
   * ids this way rather than hard-coding numbers.
   */
  private fun id(value: Any) = project.service<ThreadSafeIdHolder>().getId(value)

  @Test
  fun `each kind of build event becomes its model with one id per value`() {
    // The descriptor's start time, 10, becomes the start model's eventTime, since StartBuildEvent
    // takes no separate time here; only autoFocusContent is switched on.
    val descriptor = DefaultBuildDescriptor(buildId, "Build", "/work", 10).apply { isAutoFocusContent = true }
    val console = TextControlId(RdDocumentId(1), "console")
    val start = StartBuildEvent(descriptor, "started").toProtocolModel(project, buildId, console) as StartBuildEventModel
    // A build start has no parent: parentId stays null while both buildId and id come from the
    // same string "build-1".
    assertEquals(listOf(id(buildId), id(buildId), null, 10L, "started"), listOf(start.buildId, start.id, start.parentId, start.eventTime, start.message))
    assertEquals(console, start.consoleTextControlId)
    with(start.buildDescriptor) {
      // The model has activateToolWindowWhenAdded false and activateToolWindowWhenFailed true,
      // next to the autoFocusContent flag set above.
      assertEquals(listOf(id(buildId), "Build", "/work", 10L, false, true, true),
                   listOf(id, title, workingDir, startTime, activateToolWindowWhenAdded, activateToolWindowWhenFailed, autoFocusContent))
    }

    // A step event keeps its own id ("step") and points to the build as parent, with its time 11
    // carried over.
    val step = StartEvent("step", buildId, 11, "compile").toProtocolModel(project, buildId) as StartEventModel
    assertEquals(listOf(id(buildId), id("step"), id(buildId), 11L, "compile"), listOf(step.buildId, step.id, step.parentId, step.eventTime, step.message))
    // Distinct values must get distinct ids, or a step's id and parentId could not be told apart.
    assertTrue(id("step") != id(buildId))

    // Each result class maps to one kind: SkippedResult to Skipped, SuccessResult to Success, and
    // FailureResult below to Failure.
    assertEquals(BuildResultKindModel.Skipped, (FinishEvent("step", buildId, 12, "done", SkippedResult()).toProtocolModel(project, buildId) as FinishEventModel).result)
    assertEquals(BuildResultKindModel.Success, (FinishEvent("step", buildId, 12, "done", SuccessResult()).toProtocolModel(project, buildId) as FinishEventModel).result)
    // A build finish with a null parent keeps parentId null, unlike a message event, which gets a
    // default parent.
    val finish = FinishBuildEvent(buildId, null, 13, "failed", FailureResult()).toProtocolModel(project, buildId) as FinishBuildEventModel
    assertEquals(listOf(BuildResultKindModel.Failure, id(buildId), null), listOf(finish.result, finish.id, finish.parentId))

    val file = OpenFileDescriptor(project, VirtualFile("/work/A.kt"), 3, 7)
    val message = MessageEvent("msg", "step", 14, "unused", MessageEvent.Kind.WARNING, "Kotlin", "details", FileNavigatable(project, file))
      .toProtocolModel(project, buildId) as MessageEventModel
    assertEquals(listOf(MessageEventKind.Warning, "Kotlin", FilePositionModel("/work/A.kt", 3, 7), "details", id("msg"), id("step")),
                 listOf(message.kind, message.group, message.filePosition, message.details, message.id, message.parentId))

    // The false flag comes back as isStdOut false, so output not on standard out keeps that
    // marking.
    val output = OutputBuildEvent("out", "step", 15, "text", false).toProtocolModel(project, buildId) as OutputBuildEventModel
    assertEquals(listOf(false, "text", id("out")), listOf(output.isStdOut, output.message, output.id))

    // Total 10 and progress 4 arrive as longs, 10L and 4L, with the unit "items" kept as given.
    val progress = ProgressBuildEvent("p", "step", 16, "files", 10, 4, "items").toProtocolModel(project, buildId) as ProgressBuildEventModel
    assertEquals(listOf(10L, 4L, "items", id("p")), listOf(progress.total, progress.progress, progress.unit, progress.id))

    // A BuildEvent that matches none of the specific kinds falls through to PlainBuildEventModel.
    val plain = BuildEvent("plain", null, 17, "other").toProtocolModel(project, buildId)
    assertTrue(plain is PlainBuildEventModel)
    assertEquals(listOf(id("plain"), null, "other"), listOf(plain.id, plain.parentId, plain.message))
  }

  @Test
  fun `a message without a parent or a file position is logged and gets the default parent`() {
    // withLoggedErrors gathers what is logged as an error under BuildHost while the block runs;
    // exactly one error must be logged for the orphan message.
    val message = withLoggedErrors(BuildHost::class.java) { errors ->
      (MessageEvent("orphan", null, 1, "m", MessageEvent.Kind.ERROR, "g", null).toProtocolModel(project, buildId) as MessageEventModel)
        .also { assertEquals(1, errors.size) }
    }
    // A missing parent is replaced by the id of 0 rather than left null.
    assertEquals(id(0), message.parentId)
    assertNull(message.filePosition)
    assertEquals(MessageEventKind.Error, message.kind)
  }
}
