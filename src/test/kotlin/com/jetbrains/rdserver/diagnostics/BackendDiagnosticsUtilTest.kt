/*
 * Prepares log and system folders, loads the plugin, and connects three clients to project "demo":
 * the owner, Alice with her own log folder, and Bob, who has none at first. collectLogsBackend
 * zips the IDE logs together with each guest's logs. getLogsFromBackend sends a zip to a client,
 * depending on the dialog reply in Messages.answer. getLogsFromClient fails for a client without
 * logs, and getFingerprints reads the project's fingerprint file. After each test, tearDown
 * disposes what was loaded, unregisters every session and resets the dialog reply.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.jetbrains.codeWithMe.model.FingerprintsData
import com.jetbrains.codeWithMe.model.diagnosticsModel
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.codeWithMe.diagnostics.LogTransmissionException
import com.jetbrains.rdserver.withLoggedErrors
import guest.GuestClient
import host.loadPlugin
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

class BackendDiagnosticsUtilTest {
  @TempDir lateinit var dir: File
  private val project = Project("demo")
  private val disposable = Disposer.newDisposable()
  private lateinit var owner: GuestClient
  private lateinit var alice: GuestClient
  private lateinit var bob: GuestClient

  @BeforeEach
  fun setUp() {
    val logs = File(dir, "log").apply { mkdirs() }
    File(logs, "idea.log").writeText("host log")
    File(logs, "other.log").writeText("other log")
    // The log and system paths point into the temp folder and are set before the plugin loads.
    System.setProperty("idea.log.path", logs.path)
    System.setProperty("idea.system.path", File(dir, "system").path)
    loadPlugin(ApplicationManager.getApplication(), disposable)
    owner = GuestClient.connect(ClientId.localId.value, ClientType.OWNER)
    alice = GuestClient.connect("alice", name = "Alice/Laptop")
    // Alice's display name holds a slash, which decides her prefix inside the zip.
    alice.diagnostics.logFolder = File(dir, "alice").apply { mkdirs(); File(this, "client.log").writeText("alice log") }
    bob = GuestClient.connect("bob", name = "Bob")
    for (client in listOf(owner, alice, bob)) {
      loadPlugin(client.session)
      ClientSessionsManager.openProject(client.session, project)
    }
  }

  @AfterEach
  fun tearDown() {
    Disposer.dispose(disposable)
    ClientSessionsManager.getAppSessions(ClientKind.ALL).forEach { ClientSessionsManager.unregister(it) }
    Messages.answer = null
  }

  /**
   * Maps each zip entry's name to its decoded text.
   */
  private fun entries(content: ByteArray) = ZipInputStream(content.inputStream()).use { zip ->
    generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().decodeToString() }
  }

  @Test
  fun `collected logs hold the IDE's logs and each guest's under its prefix, and a guest's failure is logged`() {
    withLoggedErrors(BackendDiagnosticsHost::class.java) { errors ->
      val zip = runBlocking { collectLogsBackend(project, true) }
      // "Alice/Laptop" becomes the prefix "Alice_Laptop", so the slash does not become a
      // subfolder. Bob has no log folder, so he adds no entries, and an error naming him is logged
      // instead.
      assertEquals(mapOf("idea.log" to "host log", "other.log" to "other log", "Alice_Laptop/client.log" to "alice log"),
                   entries(zip.readBytes()))
      assertTrue(errors.any { "Bob" in it }, errors.toString())
    }
  }

  @Test
  fun `the owner gets the logs without being asked`() {
    // The owner gets data even with CANCEL as the dialog reply, so the owner is not asked.
    Messages.answer = Messages.CANCEL
    val data = runBlocking { getLogsFromBackend(null, owner.session) }
    assertNotNull(data)
    // received yields the request and the zip content the client got; poll waits up to 10 seconds.
    val (request, content) = owner.diagnostics.received.poll(10, TimeUnit.SECONDS)!!
    assertEquals(data!!.uuid, request.uuid)
    assertTrue("idea.log" in entries(content))
  }

  @Test
  fun `a guest that asks gets the logs after the IDE user agrees, without its own`() {
    // Pointing Bob's folder at Alice's logs puts Bob/client.log in the zip, while the asking
    // client's own logs are left out.
    bob.diagnostics.logFolder = File(dir, "alice")
    val data = runBlocking { alice.protocol.diagnosticsModel.collectBackendLogs.startSuspending(RdProjectId("demo")) }
    // The dialog names the asking guest by display name.
    assertTrue(Messages.lastMessage!!.contains("Alice/Laptop"))
    val (request, content) = alice.diagnostics.received.poll(10, TimeUnit.SECONDS)!!
    assertEquals(data!!.name, request.name)
    assertEquals(setOf("idea.log", "other.log", "Bob/client.log"), entries(content).keys)
  }

  @Test
  fun `a guest gets nothing when the IDE user cancels`() {
    Messages.answer = Messages.CANCEL
    assertNull(runBlocking { getLogsFromBackend(RdProjectId("demo"), alice.session) })
    assertNull(alice.diagnostics.received.poll(200, TimeUnit.MILLISECONDS))
  }

  @Test
  fun `a client without logs fails`() {
    // Bob has no log folder, so asking him for logs throws LogTransmissionException.
    assertThrows<LogTransmissionException> { runBlocking { getLogsFromClient(bob.session) } }
  }

  @Test
  fun `fingerprints are read from the project's fingerprint file`() {
    File(dir, "system/fingerprints").apply { mkdirs() }.resolve("project.json")
      .writeText("""[{"fingerprint": "abc"}, {"fingerprint": "def", "project": false}, {"fingerprint": "ghi", "project": true}]""")
    assertEquals(FingerprintsData(listOf("abc", "ghi")), runBlocking { bob.protocol.diagnosticsModel.getFingerprints.startSuspending(Unit) })
  }
}
