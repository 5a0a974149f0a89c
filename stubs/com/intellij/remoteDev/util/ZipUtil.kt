// Stand-in for the remote-development zip helper: copies each entry of a zip file into another zip under a prefix.
package com.intellij.remoteDev.util

import com.intellij.util.io.Compressor
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipInputStream

fun Compressor.Zip.addAllFromZip(zip: Path, prefix: String) {
  ZipInputStream(Files.newInputStream(zip)).use { input ->
    generateSequence { input.nextEntry }.filterNot { it.isDirectory }.forEach { addFile("$prefix/${it.name}", input.readBytes()) }
  }
}
