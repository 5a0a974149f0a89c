/*
 * Serves the agent endpoint as a Windows named pipe through Kernel32 over JNA. Each endpoint keeps
 * one pipe instance listening. accept waits on it for a client, creates a fresh instance for the
 * next client, and hands the connected one out as streams; closing those disconnects and frees it.
 * close marks the endpoint closed and connects to the pipe itself to wake a waiting accept.
 * cleanup then frees the listening instance.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinNT.HANDLE
import com.sun.jna.ptr.IntByReference
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.ClosedChannelException
import java.util.UUID

private val kernel32 get() = Kernel32.INSTANCE

class WindowsNamedPipeSshAgentIpcFactory : SshAgentIpcFactory {
  /**
   * Waiting 1 ms succeeds only if an instance is free; any error other than file-not-found, such
   * as a busy pipe, still means the pipe exists.
   */
  override fun exists(key: String): Boolean =
    kernel32.WaitNamedPipe(key, 1) || kernel32.GetLastError() != WinError.ERROR_FILE_NOT_FOUND

  /**
   * A local pipe name made unique by a random UUID.
   */
  override fun generateKey(): String = "\\\\.\\pipe\\ssh-agent-${UUID.randomUUID()}"

  override fun create(key: String): SshAgentIpc = WindowsNamedPipeAgentIpc(key)
}

private class WindowsNamedPipeAgentIpc(override val key: String) : SshAgentIpc {
  // The pipe instance that waits for the next client, and the one being served
  private var listening: HANDLE? = null
  @Volatile private var client: HANDLE? = null
  @Volatile override var isOpen: Boolean = true
    private set

  override fun open() {
    listening = createInstance()
  }

  override fun accept(): SshAgentIpc.Streams {
    // Before open or after cleanup there is no instance to wait on.
    val handle = listening ?: throw ClosedChannelException()
    // ERROR_PIPE_CONNECTED means a client connected before this call, which counts as success.
    if (!kernel32.ConnectNamedPipe(handle, null) && kernel32.GetLastError() != WinError.ERROR_PIPE_CONNECTED) {
      throw IOException("Cannot connect a client to $key: error ${kernel32.GetLastError()}")
    }
    // A connection made after close, such as close's own wake-up, ends accept here.
    if (!isOpen) throw ClosedChannelException()
    // The new instance is made before returning, so the pipe name stays reachable while this
    // client is served.
    listening = createInstance()
    client = handle
    return SshAgentIpc.Streams(PipeInputStream(handle), PipeOutputStream(handle)) {
      client = null
      kernel32.DisconnectNamedPipe(handle)
      kernel32.CloseHandle(handle)
    }
  }

  override fun getRequesterProcessInfo(): String? {
    val pid = WinDef.ULONGByReference()
    // Null when no client is being served or the lookup fails.
    if (!kernel32.GetNamedPipeClientProcessId(client ?: return null, pid)) return null
    val id = pid.value.toLong()
    // A pid of 1234 with a known command gives "1234 " plus the command; with none known, just
    // "1234".
    return ProcessHandle.of(id).flatMap { it.info().command() }.map { "$id $it" }.orElse(id.toString())
  }

  // A client that is being served keeps its connection; a pending accept is woken by connecting to the pipe
  override fun close() {
    if (!isOpen) return
    isOpen = false
    // Opening the pipe as a client completes the ConnectNamedPipe of a waiting accept.
    val wakeUp = kernel32.CreateFile(key, WinNT.GENERIC_READ or WinNT.GENERIC_WRITE, 0, null, WinNT.OPEN_EXISTING, 0, null)
    if (wakeUp != WinBase.INVALID_HANDLE_VALUE) kernel32.CloseHandle(wakeUp)
  }

  override fun cleanup() {
    listening?.let { kernel32.CloseHandle(it) }
    listening = null
  }

  private fun createInstance(): HANDLE {
    val pipeMode = WinBase.PIPE_TYPE_BYTE or WinBase.PIPE_READMODE_BYTE or WinBase.PIPE_WAIT
    // Byte mode, blocking, unlimited instances, 4096-byte buffers both ways, a zero default
    // timeout and default security.
    val handle = kernel32.CreateNamedPipe(key, WinBase.PIPE_ACCESS_DUPLEX, pipeMode, WinBase.PIPE_UNLIMITED_INSTANCES, 4096, 4096, 0, null)
    if (handle == WinBase.INVALID_HANDLE_VALUE) throw IOException("Cannot create the named pipe $key: error ${kernel32.GetLastError()}")
    return handle
  }
}

private class PipeInputStream(private val handle: HANDLE) : InputStream() {
  override fun read(): Int {
    val byte = ByteArray(1)
    // Masks the byte, so 0xFF reads as 255 and only end of stream gives -1.
    return if (read(byte, 0, 1) < 0) -1 else byte[0].toInt() and 0xff
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (len == 0) return 0
    // ReadFile fills from the array's start, so it reads into a temporary array whose bytes are
    // then copied to off.
    val buffer = ByteArray(len)
    val read = IntByReference()
    if (!kernel32.ReadFile(handle, buffer, len, read, null)) {
      val error = kernel32.GetLastError()
      // A broken pipe means the client disconnected, and it is reported as end of stream.
      if (error == WinError.ERROR_BROKEN_PIPE) return -1
      throw IOException("Cannot read from the named pipe: error $error")
    }
    buffer.copyInto(b, off, 0, read.value)
    return read.value
  }
}

private class PipeOutputStream(private val handle: HANDLE) : OutputStream() {
  override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

  override fun write(b: ByteArray, off: Int, len: Int) {
    // Copies the range, so the call gets an array that starts at off.
    if (!kernel32.WriteFile(handle, b.copyOfRange(off, off + len), len, IntByReference(), null)) {
      throw IOException("Cannot write to the named pipe: error ${kernel32.GetLastError()}")
    }
  }
}
