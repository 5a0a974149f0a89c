// Stand-in for the guest client's diagnostics: it zips its log folder when the back end asks for its logs, hands the zip over, and keeps the files the back end sends it.
package guest

import com.intellij.util.io.Compressor
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.codeWithMe.model.diagnosticsModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

class GuestDiagnostics(client: GuestClient) {
  /** The client's own log folder; null: it has no logs to offer. */
  @Volatile var logFolder: File? = null

  /** The files the back end sent, in the order they came. */
  val received = LinkedBlockingQueue<Pair<FileTransmissionRequest, ByteArray>>()

  private val offered = ConcurrentHashMap<UUID, File>()

  init {
    val model = client.protocol.diagnosticsModel
    model.collectClientLogs.set { _, _ ->
      logFolder?.let { folder ->
        val zip = File.createTempFile("client-logs", ".zip").also { it.deleteOnExit() }
        Compressor.Zip(zip).use { it.addDirectory(folder) }
        LogFileData(zip.name, UUID.randomUUID()).also { offered[it.uuid] = zip }
      }
    }
    model.fetchFile.set { _, request ->
      val file = offered.remove(request.uuid) ?: error("No file offered as ${request.name}")
      file.readBytes().also { file.delete() }
    }
    model.sendFile.set { _, (request, content) -> received.add(request to content) }
  }
}
