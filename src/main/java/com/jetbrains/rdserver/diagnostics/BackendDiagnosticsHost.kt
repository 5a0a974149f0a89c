package com.jetbrains.rdserver.diagnostics

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.util.io.Compressor
import com.intellij.util.text.UniqueNameGenerator
import com.jetbrains.codeWithMe.model.DiagnosticsModel
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.codeWithMe.model.diagnosticsModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rdserver.core.protocol
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.future.future
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CompletableFuture

/** A guest session's side of the diagnostics model: answers the client's requests for the back end's logs and fingerprints, and asks the client for its own logs. */
class BackendDiagnosticsHost(private val session: ClientAppSession) : Disposable {
  private val model = session.protocol.diagnosticsModel
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  init {
    model.collectBackendLogs.setSuspend { _, projectId ->
      withContext(session.clientId.asContextElement()) { getLogsFromBackend(projectId, session) }
    }
    model.getFingerprints.set { _, _ -> getFingerprints() }
  }

  fun transmissionHost(session: ClientAppSession): FileTransmissionHost = FileTransmissionHost(session.protocol.diagnosticsModel, scope)

  /** The logs the client offers, or null when it has none. */
  suspend fun getLog(): LogTransmissionRequest? = model.collectClientLogs.startSuspending(Unit)?.let(::LogTransmissionRequest)

  override fun dispose() = scope.cancel()

  companion object {
    @JvmStatic fun getInstance(session: ClientAppSession): BackendDiagnosticsHost = session.service()
  }
}

/** Sends files to a client. */
class FileTransmissionHost(private val model: DiagnosticsModel, private val scope: CoroutineScope) {
  fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit> =
    scope.future { model.sendFile.startSuspending(request to file.readBytes()) }
}

/** Logs that a client offered, fetched on demand. */
class LogTransmissionRequest(private val data: LogFileData) {
  /** Receives the client's logs into a temporary zip file. */
  suspend fun transmitLog(clientDescription: String, session: ClientAppSession): File? {
    val content = session.protocol.diagnosticsModel.fetchFile.startSuspending(FileTransmissionRequest(data.name, data.uuid))
    return FileUtil.createTempFile(FileUtil.sanitizeFileName(clientDescription), ".zip", true).apply { writeBytes(content) }
  }
}

/** Zips the IDE's log folder, then each guest's logs under a prefix of its own, into [zippedLogsFile]. */
internal fun archiveLogs(@Suppress("UNUSED_PARAMETER") project: Project?, zippedLogsFile: File,
                         userLogs: List<Triple<File?, String, String?>>) {
  Compressor.Zip(zippedLogsFile).use { compressor ->
    compressor.addDirectory(File(PathManager.getLogPath()))
    archiveUserLogs(userLogs, UniqueNameGenerator(), compressor)
  }
}

/** A guest's logs, its name, and the error that kept them, if any. */
internal suspend fun collectSessionLogs(reporter: ProgressReporter, session: ClientAppSession): Triple<File?, String, String?> =
  reporter.itemStep(session.name) {
    try {
      Triple(getLogsFromClient(session), session.name, null)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      Triple(null, session.name, e.message ?: e.toString())
    }
  }
