// Stand-in for rd's lifetimes: a lifetime ends its nested lifetimes and runs its termination actions, last added first.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

enum class LifetimeStatus { Alive, Terminating, Terminated }

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()
  @Volatile var status: LifetimeStatus = LifetimeStatus.Alive
    internal set

  /** Runs [action] when this lifetime ends; at once if it has ended already. */
  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  fun onTerminationIfAlive(action: () -> Unit): Boolean = synchronized(actions) {
    if (status != LifetimeStatus.Alive) return false
    actions.add(action)
    true
  }

  fun createNested(): LifetimeDefinition {
    val nested = LifetimeDefinition()
    if (!onTerminationIfAlive(nested::terminate)) nested.terminate()
    return nested
  }

  fun <T> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? {
    if (status != LifetimeStatus.Alive) return null
    val result = opening()
    if (!onTerminationIfAlive(terminationAction)) terminationAction()
    return result
  }

  /** A coroutine scope that is cancelled when this lifetime ends. */
  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob()).also { scope -> onTermination { scope.cancel() } }
  }

  internal fun terminateInternal() {
    val toRun = synchronized(actions) {
      if (status != LifetimeStatus.Alive) return
      status = LifetimeStatus.Terminating
      actions.toList().also { actions.clear() }
    }
    for (action in toRun.asReversed()) {
      try {
        action()
      }
      catch (t: Throwable) {
        t.printStackTrace()
      }
    }
    status = LifetimeStatus.Terminated
  }

  companion object {
    /** The lifetime that never ends. */
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition() : Lifetime() {
  constructor(parent: Lifetime) : this() {
    if (!parent.onTerminationIfAlive(::terminate)) terminate()
  }

  val lifetime: Lifetime get() = this

  fun terminate() = terminateInternal()
}

val Lifetime.isAlive: Boolean get() = status == LifetimeStatus.Alive
val Lifetime.isNotAlive: Boolean get() = !isAlive

/** A lifetime that ends when either of the two ends. */
fun Lifetime.intersect(other: Lifetime): Lifetime {
  val result = LifetimeDefinition(this)
  if (!other.onTerminationIfAlive(result::terminate)) result.terminate()
  return result
}
