// Stand-in for the platform's connection wires (obfuscated names kept): a wire, its status as a property, and the answer a wire gets.
package com.jetbrains.rd.platform.codeWithMe.V

import com.jetbrains.rd.util.reactive.Property

/** A wire through which a guest connects; a wire without a status has nothing to follow. */
class H(private val name: String, status: g?) {
  private val status = status?.let { WireStatus(it) }

  fun F(): WireStatus? = status

  override fun toString() = name
}

/** A wire's status; the host's connection layer sets each new one. */
class WireStatus(initial: g) : Property<g>(initial) {
  fun F(): g = value
}

/** A status of a wire; [confirmationRequired]: whether a wire in it waits for the IDE user's answer. */
open class g(private val name: String, private val confirmationRequired: Boolean? = null) {
  fun F(): Boolean? = confirmationRequired

  override fun toString() = name
}

/** The wire waits for its answer. */
class o private constructor() : g("Waiting", true) {
  companion object { @JvmField val N = o() }
}

/** The wire is connected. */
class v private constructor() : g("Connected", false) {
  companion object { @JvmField val N = v() }
}

/** The answer a wire gets. */
enum class y { ACCEPTED, DECLINED, USER_DECLINED, GUEST_LIMIT_REACHED, PASSWORD_REQUIRED }
