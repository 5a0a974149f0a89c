// Stand-in for the IDE starting with the plug-in (the start): a project of a few files, a guest let in through ConnectionRequestHandler, a file opened for it.
package host

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.platform.codeWithMe.V.H
import com.jetbrains.rd.platform.codeWithMe.V.o
import com.jetbrains.rd.platform.codeWithMe.V.v
import com.jetbrains.rd.platform.codeWithMe.V.y
import com.jetbrains.rdserver.clients.ClientInfo
import com.jetbrains.rdserver.clients.ConnectionHost
import com.jetbrains.rdserver.connections.ConnectionRequestHandler
import com.jetbrains.rdserver.fileEditors.GuestFileEditorManager
import guest.GuestClient
import java.nio.file.Files

/**
 * Writes three files into a temporary project and loads the plug-in for the application and the
 * project. It then asks ConnectionRequestHandler about a guest, and stops unless the answer is
 * y.ACCEPTED. Otherwise it connects the guest, loads its session and opens src/Main.kt through its
 * file editor manager, printing each step.
 */
fun main() {
  val dir = Files.createTempDirectory("demo-project")
  for ((name, text) in listOf("README.md" to "# Demo\n", "src/Main.kt" to "fun main() = println(\"Hello\")\n", "build.gradle.kts" to "")) {
    Files.createDirectories(dir.resolve(name).parent)
    Files.writeString(dir.resolve(name), text)
  }
  loadPlugin(ApplicationManager.getApplication())
  val project = Project("demo", dir.toString())
  loadFileEditors(project, project)
  loadPlugin(project)
  println("Project ${project.name} at $dir")

  val info = ClientInfo("alice", "guest-alice")
  val wire = H("main", o.N)
  val answer = ConnectionRequestHandler(ConnectionHost(1), info, false).handleConnection(wire, info).get()
  println("The IDE user was asked \"${Messages.lastMessage}\": $answer")
  if (answer != y.ACCEPTED) return
  wire.F()!!.value = v.N // the connection layer: the wire is connected
  val guest = GuestClient.connect(info.sessionId, name = info.userName)
  loadPlugin(guest.session)
  println("Guest ${guest.session.name} connected as ${guest.session.clientId}")

  val session = openProjectForGuest(guest.session, project)
  val manager = GuestFileEditorManager.getInstance(session)
  val editors = manager.openFile(VirtualFile(dir.resolve("src/Main.kt").toString()), FileEditorOpenOptions()).allEditors
  println("Opened ${manager.getSelectedFile()} for ${session.name} in ${editors.size} editor(s); the guest's tabs: ${guest.editorArea.tabs.values}")
}
