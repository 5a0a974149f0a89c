// Stand-in for the IDE's client sessions: the local user's and each guest's session in the application and in each project, with their own services.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientType { LOCAL, OWNER, GUEST, CONTROLLER }

enum class ClientKind {
  ALL, LOCAL, REMOTE, GUEST, CONTROLLER, OWNER;

  fun matches(type: ClientType): Boolean = when (this) {
    ALL -> true
    LOCAL -> type == ClientType.LOCAL || type == ClientType.OWNER
    REMOTE -> type == ClientType.GUEST || type == ClientType.CONTROLLER
    GUEST -> type == ClientType.GUEST
    CONTROLLER -> type == ClientType.CONTROLLER
    OWNER -> type == ClientType.OWNER
  }
}

open class ClientAppSession(val clientId: ClientId, val type: ClientType, val name: String = clientId.value) : ComponentManager() {
  val projectSessions: MutableList<ClientProjectSession> = CopyOnWriteArrayList()
  val isLocal: Boolean get() = ClientKind.LOCAL.matches(type)
  val isRemote: Boolean get() = !isLocal
  val isOwner: Boolean get() = type == ClientType.OWNER
  /** The local user and a controller guest control the IDE; a plain guest does not. */
  val isController: Boolean get() = type != ClientType.GUEST

  override fun toString() = "ClientAppSession($clientId, $type)"
}

open class ClientProjectSession(val project: Project, val appSession: ClientAppSession) : ComponentManager() {
  val clientId: ClientId get() = appSession.clientId
  val name: String get() = appSession.name
  val type: ClientType get() = appSession.type
  val isLocal: Boolean get() = appSession.isLocal
  val isController: Boolean get() = appSession.isController

  override fun toString() = "ClientProjectSession($clientId, ${project.name})"
}

/**
 * Keeps one list of sessions for the whole process, whereas the IDE keeps sessions in services of
 * each application and project.
 */
object ClientSessionsManager {
  private val appSessions = CopyOnWriteArrayList<ClientAppSession>()

  /** The host's part: a session joins when its client connects. */
  @JvmStatic fun register(session: ClientAppSession) = appSessions.add(session)

  @JvmStatic fun openProject(session: ClientAppSession, project: Project): ClientProjectSession =
    ClientProjectSession(project, session).also { session.projectSessions.add(it) }

  @JvmStatic fun unregister(session: ClientAppSession) = appSessions.remove(session)

  @JvmStatic fun getAppSession(clientId: ClientId): ClientAppSession? = appSessions.firstOrNull { it.clientId == clientId }

  @JvmStatic fun getAppSessions(kind: ClientKind): List<ClientAppSession> = appSessions.filter { kind.matches(it.type) }

  @JvmStatic fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> =
    getAppSessions(kind).mapNotNull { s -> s.projectSessions.firstOrNull { it.project == project } }
}

/**
 * getCurrentSession ignores its application argument in this stub and looks only at the one
 * process-wide list, whereas the IDE looks up the session through that application's services.
 */
object ClientSessionsUtil {
  /** The session of the current client id. */
  @JvmStatic fun getCurrentSession(@Suppress("UNUSED_PARAMETER") application: Application): ClientAppSession =
    ClientSessionsManager.getAppSession(ClientId.current) ?: error("No session for ${ClientId.current}")
}
