/*
 * Checks ForwardedPortValidator.validatePort against two forwarded ports already in place: a
 * global 8080 to 18080 and a reversed 9000 to 19000. A null result means the new port is accepted;
 * otherwise the result names the rejected port. Every configuration, Exposed included, is refused
 * outside the valid range. Non-exposed ports are also refused when either of their numbers is
 * already taken on the backend side or on the client side, and an exposed port is checked only for
 * its range.
 */
package com.jetbrains.rdserver.portForwarding

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortValidator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ForwardedPortValidatorTest {
  private val global = PortConfiguration.Global
  private val direct = PortConfiguration.PerClientDirect("guest")
  private val reversed = PortConfiguration.PerClientReversed("guest")
  /**
   * The test comments treat the global entry like a direct one: 8080 is its backend target and
   * 18080 its client counterpart.
   */
  private val existing = listOf(ForwardedPort(global, 8080, 18080), ForwardedPort(reversed, 9000, 19000))

  @Test
  fun `a free port in range is valid`() {
    // 8081 with 18081, and 9001 with 19001, collide with no existing number.
    assertNull(ForwardedPortValidator.validatePort(existing, ForwardedPort(direct, 8081, 18081)))
    assertNull(ForwardedPortValidator.validatePort(existing, ForwardedPort(reversed, 9001, 19001)))
  }

  @Test
  fun `a port out of range is refused for every kind`() {
    val range = PortForwardingConfiguration.validPortsRange
    // Port 0 and -1 fall below the range and 70000 above it. Each result carries the offending
    // first number and the range.
    assertEquals(PortForwardingResult.PortOutOfValidRange(0, range),
                 ForwardedPortValidator.validatePort(existing, ForwardedPort(global, 0, 1)))
    assertEquals(PortForwardingResult.PortOutOfValidRange(70000, range),
                 ForwardedPortValidator.validatePort(existing, ForwardedPort(reversed, 70000, 1)))
    assertEquals(PortForwardingResult.PortOutOfValidRange(-1, range),
                 ForwardedPortValidator.validatePort(existing, ForwardedPort(PortConfiguration.Exposed, -1, 1)))
  }

  @Test
  fun `a port already forwarded on the backend side is refused`() {
    // by a direct port's target
    assertEquals(PortForwardingResult.PortAlreadyForwarded(8080),
                 ForwardedPortValidator.validatePort(existing, ForwardedPort(direct, 8080, 1234)))
    // by a reversed port's counterpart
    assertEquals(PortForwardingResult.PortAlreadyForwarded(19000),
                 ForwardedPortValidator.validatePort(existing, ForwardedPort(global, 19000, 1234)))
  }

  @Test
  fun `a port already forwarded on the client side is refused, a cyclic pair among them`() {
    // by a direct port's counterpart: client 18080 -> backend 8080 would loop with backend 8080 -> client 18080
    assertEquals(PortForwardingResult.PortAlreadyForwarded(18080),
                 ForwardedPortValidator.validatePort(existing, ForwardedPort(reversed, 18080, 8080)))
    // by a reversed port's target
    assertEquals(PortForwardingResult.PortAlreadyForwarded(9000),
                 ForwardedPortValidator.validatePort(existing, ForwardedPort(reversed, 9000, 1234)))
  }

  @Test
  fun `an exposed port is checked for its range only`() {
    // 8080 would clash for any other kind, but an exposed port passes.
    assertNull(ForwardedPortValidator.validatePort(existing, ForwardedPort(PortConfiguration.Exposed, 8080, 8080)))
  }
}
