// Stand-in for the platform's patch engine: changes sent to a client while an accumulating session is open go into that session's patch.
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.model.RdChange
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.util.reactive.Signal

class PatchEngine {
  private val sessions = ArrayList<PatchSession>()

  /** The patches sent to the client. */
  val sentPatches: Signal<RdPatch> = Signal()

  val hasActivePatch: Boolean get() = synchronized(sessions) { sessions.isNotEmpty() }

  fun softAssertThereIsNoActivePatch(reason: String) {
    if (hasActivePatch) logger<PatchEngine>().error("$reason: a patch is active")
  }

  /** Opens a session whose patch is sent to the client when it closes if [sendOnClose], else left to the caller. */
  fun openAccumulatingSession(sendOnClose: Boolean, reason: String): PatchToken {
    val session = PatchSession(sendOnClose, RdPatch(reason))
    synchronized(sessions) { sessions.add(session) }
    return PatchToken(this, session)
  }

  fun closeCurrentSession(reason: String) {
    synchronized(sessions) { sessions.lastOrNull() }?.let { close(it) }
  }

  /** Sends [change] to the client: into the open session's patch, else at once. */
  fun send(change: RdChange) {
    val session = synchronized(sessions) { sessions.lastOrNull() }
    if (session != null) session.changeScope.add(change)
    else sentPatches.fire(RdPatch(change.toString()).also { it.changes.add(change) })
  }

  internal fun close(session: PatchSession) {
    if (synchronized(sessions) { sessions.remove(session) } && session.sendOnClose) sentPatches.fire(session.patch)
  }
}

class PatchSession(val sendOnClose: Boolean, val patch: RdPatch) {
  val changeScope: ChangeScope = ChangeScope(patch)
}

/** Collects changes into a patch, each once. */
class ChangeScope(private val patch: RdPatch) {
  fun add(change: RdChange) {
    if (change !in patch.changes) patch.changes.add(change)
  }
}

class PatchToken(private val engine: PatchEngine, val session: PatchSession) : AutoCloseable {
  override fun close() = engine.close(session)
}
