// Stand-in for the protocol's diagnostics model: the calls by which a client and the back end ask each other for logs and fingerprints and pass files.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RdProjectId
import java.util.UUID

data class FingerprintsData(val fingerprints: List<String>)

data class LogFileData(val name: String, val uuid: UUID)

class DiagnosticsModel {
  /** The client asks for the back end's logs; answered by the back end. */
  val collectBackendLogs = RdCall<RdProjectId?, LogFileData?>()
  /** The client asks for the project's fingerprints; answered by the back end. */
  val getFingerprints = RdCall<Unit, FingerprintsData>()
  /** The back end asks the client for its logs, null when it has none; answered by the client. */
  val collectClientLogs = RdCall<Unit, LogFileData?>()
  /** The back end fetches a file that the client offered; answered by the client. */
  val fetchFile = RdCall<FileTransmissionRequest, ByteArray>()
  /** The back end sends a file to the client; answered by the client. */
  val sendFile = RdCall<Pair<FileTransmissionRequest, ByteArray>, Unit>()
}

val IProtocol.diagnosticsModel: DiagnosticsModel get() = getOrCreateExtension(DiagnosticsModel::class) { DiagnosticsModel() }
