// Stand-in for the platform's forwarded port model: a port, its configuration kind and the result of its validation.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

enum class PortDirectionType { DIRECT, REVERSED }

sealed class PortConfiguration {
  /** A port of the backend forwarded to every client. */
  object Global : PortConfiguration()
  /** A port of the backend forwarded to one client. */
  class PerClientDirect(val clientId: String) : PortConfiguration()
  /** A port of one client forwarded to the backend. */
  class PerClientReversed(val clientId: String) : PortConfiguration()
  /** A port of the backend exposed to the outside. */
  object Exposed : PortConfiguration()
}

val PortConfiguration.isGlobalForwardedPort: Boolean get() = this is PortConfiguration.Global
val PortConfiguration.isPerClientDirectForwardedPort: Boolean get() = this is PortConfiguration.PerClientDirect
val PortConfiguration.isPerClientReversedForwardedPort: Boolean get() = this is PortConfiguration.PerClientReversed
val PortConfiguration.isExposedPort: Boolean get() = this is PortConfiguration.Exposed

data class ForwardedPort(val configuration: PortConfiguration, val targetPortNumber: Int, val counterpartPortNumber: Int)

sealed class PortForwardingResult {
  data class PortOutOfValidRange(val port: Int, val range: IntRange) : PortForwardingResult()
  data class PortAlreadyForwarded(val port: Int) : PortForwardingResult()
  data class CyclicForwardingError(val port: Int) : PortForwardingResult()
}
