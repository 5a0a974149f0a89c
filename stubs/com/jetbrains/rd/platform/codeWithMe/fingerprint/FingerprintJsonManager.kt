// Stand-in for the platform's fingerprint file: a JSON array of claimed fingerprints ({"fingerprint": ..., "project": true|false}) under the IDE's system folder, read with kotlinx-serialization-json.
package com.jetbrains.rd.platform.codeWithMe.fingerprint

import com.intellij.openapi.application.PathManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.nio.file.Files
import java.nio.file.Path

data class ClaimedFingerprint(val fingerprint: String)

class FingerprintJsonManager {
  fun getProjectFingerprintFilePath(): Path = Path.of(PathManager.getSystemPath(), "fingerprints", "project.json")

  /** The fingerprints of the file at [path] claimed for a project (or not, by [isProject]); none when there is no file. */
  fun getFingerprints(path: Path, isProject: Boolean): List<ClaimedFingerprint> {
    if (!Files.exists(path)) return emptyList()
    return Json.parseToJsonElement(Files.readString(path)).jsonArray.map { it.jsonObject }
      .filter { (it["project"]?.jsonPrimitive?.booleanOrNull ?: true) == isProject }
      .map { ClaimedFingerprint(it.getValue("fingerprint").jsonPrimitive.content) }
  }
}
