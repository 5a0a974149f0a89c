// Stand-in for the IDE's Compressor: writes entries and folders into a zip file with java.util.zip.
package com.intellij.util.io

import java.io.Closeable
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object Compressor {
  class Zip(file: File) : Closeable {
    private val out = ZipOutputStream(file.outputStream().buffered())

    fun addFile(entryName: String, content: ByteArray) {
      out.putNextEntry(ZipEntry(entryName))
      out.write(content)
      out.closeEntry()
    }

    /** Adds each file under [directory], named by its path relative to it. */
    fun addDirectory(directory: File) {
      directory.walkTopDown().filter { it.isFile }.forEach { addFile(it.relativeTo(directory).invariantSeparatorsPath, it.readBytes()) }
    }

    override fun close() = out.close()
  }
}
