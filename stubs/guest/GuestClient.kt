// Stand-in for the guest's client program: it sits on the other side of a session's protocol and answers the calls the back end makes.
package guest

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocol

class GuestClient(val session: ClientAppSession) {
  val lifetime = LifetimeDefinition()
  val protocol = Protocol("Client ${session.clientId}", lifetime)

  init {
    session.protocol = protocol
  }

  val diagnostics = GuestDiagnostics(this)

  companion object {
    /** Connects a new guest: its session joins the application and its client answers on the session's protocol. */
    fun connect(id: String, type: ClientType = ClientType.GUEST, name: String = id): GuestClient {
      val session = ClientAppSession(ClientId(id), type, name)
      ClientSessionsManager.register(session)
      return GuestClient(session)
    }
  }

  /** The client's editor area, listening from the start. */
  val editorArea = GuestEditorArea(this)

  /** The client's account and licence services, which refuse. */
  val jba = JbaClient(this)
}
