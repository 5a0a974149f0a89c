/*
 * Checks how ConnectionRequestHandler decides incoming guest connections. knock builds one handler
 * per client and passes each wire to handleConnection, which returns a future of y.
 * Messages.answer sets the reply the IDE user's confirmation dialog returns, and
 * Messages.lastMessage keeps the dialog text. Tests cover accepting, declining and the password
 * requirement, and they check the guest limit of ConnectionHost(1). A guest's place frees only
 * after a wire's value changes and the UI thread has run the handler's termination.
 */
package com.jetbrains.rdserver.connections

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.Messages
import com.jetbrains.rd.platform.codeWithMe.V.H
import com.jetbrains.rd.platform.codeWithMe.V.g
import com.jetbrains.rd.platform.codeWithMe.V.o
import com.jetbrains.rd.platform.codeWithMe.V.v
import com.jetbrains.rd.platform.codeWithMe.V.y
import com.jetbrains.rdserver.clients.ClientInfo
import com.jetbrains.rdserver.clients.ConnectionHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.EventQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class ConnectionRequestHandlerTest {
  init {
    Logger.getInstance(ConnectionRequestHandler::class.java).isDebugEnabled = true
  }

  @AfterEach
  fun tearDown() {
    // Resets the dialog reply so a NO or CANCEL set by one test does not carry into the next.
    Messages.answer = null
  }

  private fun knock(host: ConnectionHost, name: String, vararg wires: H): List<CompletableFuture<y>> {
    val info = ClientInfo(name, "session-$name")
    val handler = ConnectionRequestHandler(host, info, false)
    // One handler serves all wires of a client, and the futures come back in wire order.
    return wires.map { handler.handleConnection(it, info) }
  }

  private fun connect(host: ConnectionHost, name: String, vararg wires: H): List<y> =
    knock(host, name, *wires).map { it.get(10, TimeUnit.SECONDS) }

  @Test
  fun `the IDE user accepts a guest with two wires`() {
    val answers = connect(ConnectionHost(1), "alice", H("main", o.N), H("extra", v.N))
    // One confirmation accepts the first wire, the second gets DECLINED, and the dialog text names
    // the guest.
    assertEquals(listOf(y.ACCEPTED, y.DECLINED), answers)
    assertTrue(Messages.lastMessage!!.contains("alice"))
  }

  @Test
  fun `a wire that needs no confirmation is adopted after a delay`() {
    assertEquals(listOf(y.ACCEPTED), connect(ConnectionHost(1), "alice", H("main", v.N)))
  }

  @Test
  fun `the IDE user declines`() {
    Messages.answer = Messages.NO
    // A NO from the IDE user gives USER_DECLINED for both wires.
    assertEquals(listOf(y.USER_DECLINED, y.USER_DECLINED), connect(ConnectionHost(1), "bob", H("main", o.N), H("extra", v.N)))
  }

  @Test
  fun `a password is required`() {
    // With isPasswordRequired set, the guest gets PASSWORD_REQUIRED.
    assertEquals(listOf(y.PASSWORD_REQUIRED), connect(ConnectionHost(1, isPasswordRequired = true), "alice", H("main", o.N)))
  }

  @Test
  fun `the guest limit holds until a guest's wire leaves the kept statuses`() {
    val host = ConnectionHost(1)
    val alice = H("alice", o.N)
    assertEquals(listOf(y.ACCEPTED), connect(host, "alice", alice))
    // After this wire's value is set to v.N, alice's place is still held: her new knock is
    // refused.
    alice.F()!!.value = v.N
    assertEquals(listOf(y.GUEST_LIMIT_REACHED), connect(host, "alice", H("alice again", o.N)))
    // An empty invokeAndWait returns only after the UI events queued before it have run, so the
    // refused handler has ended before bob knocks.
    EventQueue.invokeAndWait {} // the refused handler has ended: alice keeps her place
    assertEquals(listOf(y.GUEST_LIMIT_REACHED), connect(host, "bob", H("bob", o.N)))

    alice.F()!!.value = g("Disconnected")
    // Flushes the UI queue so onHandlerTerminated has freed alice's place before carol knocks.
    EventQueue.invokeAndWait {} // onHandlerTerminated runs on the UI thread
    assertEquals(listOf(y.ACCEPTED), connect(host, "carol", H("carol", o.N)))

    // Two guests knock while the IDE user's first dialog is still open.
    val host2 = ConnectionHost(1)
    lateinit var answers: List<CompletableFuture<y>>
    // Both knocks run inside one UI event, so ivy's dialog is still open when jack knocks; ivy is
    // later accepted and jack gets GUEST_LIMIT_REACHED.
    EventQueue.invokeAndWait { answers = listOf("ivy", "jack").flatMap { knock(host2, it, H(it, o.N)) } }
    assertEquals(listOf(y.ACCEPTED, y.GUEST_LIMIT_REACHED), answers.map { it.get(10, TimeUnit.SECONDS) })
  }
}
