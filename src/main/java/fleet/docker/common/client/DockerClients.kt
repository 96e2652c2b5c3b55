/*
 * Builds docker-java clients whose transport is a small HTTP/1.1 implementation over a raw byte
 * stream: either a `docker system dial-stdio` process or a unix domain socket. Both factories give
 * client() a function that opens a new Connection. StreamHttpClient calls that function once per
 * request, writes the request, parses the status line and headers, and returns a Response. The
 * Response body is decoded as chunked, cut to Content-Length, or read until the stream ends. The
 * Response owns the Connection until it is closed. readLine serves both header parsing and chunk
 * framing.
 */
package fleet.docker.common.client

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.command.SyncDockerCmd
import com.github.dockerjava.core.DefaultDockerClientConfig
import com.github.dockerjava.core.DockerClientImpl
import com.github.dockerjava.transport.DockerHttpClient
import fleet.docker.common.DockerProcessExecutor
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.FilterInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.util.TreeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * exec blocks on stream I/O, so it is moved onto the IO dispatcher.
 */
suspend fun <T> SyncDockerCmd<T>.execOnIO(): T = withContext(Dispatchers.IO) { exec() }

/** A byte stream to the Docker engine API; closing it ends the connection. */
private class Connection(val input: InputStream, val output: OutputStream, val onClose: () -> Unit) : Closeable {
  override fun close() = onClose()
}

/** The engine socket of this machine: DOCKER_HOST when it names a unix socket, else /var/run/docker.sock. */
private fun localSocket(): String =
  System.getenv("DOCKER_HOST")?.takeIf { it.startsWith("unix://") }?.removePrefix("unix://") ?: "/var/run/docker.sock"

/** A docker-java client that talks to the engine through `docker system dial-stdio`, one process per request. */
fun createDockerClient(processExecutor: (List<String>) -> Process): DockerClient = client {
  // Each request starts its own process, and destroying that process is the Connection's only
  // cleanup.
  val process = processExecutor(listOf("system", "dial-stdio"))
  Connection(process.inputStream, process.outputStream) { process.destroy() }
}

/** A docker-java client for the engine of the machine [executor] runs on, over its unix socket. */
fun createDockerClient(executor: DockerProcessExecutor): DockerClient = client {
  val channel = SocketChannel.open(UnixDomainSocketAddress.of(localSocket()))
  Connection(Channels.newInputStream(channel), Channels.newOutputStream(channel)) { channel.close() }
}

private fun client(connect: () -> Connection): DockerClient {
  // Both factories put the local socket in the config; where the bytes actually go is decided by
  // connect.
  val config = DefaultDockerClientConfig.createDefaultConfigBuilder().withDockerHost("unix://${localSocket()}").build()
  return DockerClientImpl.getInstance(config, StreamHttpClient(connect))
}

/** HTTP/1.1 over a fresh [Connection] per request; bodies of unknown length are sent chunked. */
private class StreamHttpClient(private val connect: () -> Connection) : DockerHttpClient {
  override fun execute(request: DockerHttpClient.Request): DockerHttpClient.Response {
    val connection = connect()
    try {
      val out = BufferedOutputStream(connection.output, 65536)
      val bytes = request.bodyBytes()
      val stream = if (bytes == null) request.body() else null
      // "Connection: close" lets the engine end the stream after a single response, which fits one
      // connection per request.
      val head = StringBuilder("${request.method()} ${request.path()} HTTP/1.1\r\nHost: docker\r\nConnection: close\r\n")
      request.headers().forEach { (k, v) -> head.append("$k: $v\r\n") }
      when {
        // A body held in memory gets an exact Content-Length. A streamed body is sent chunked. A
        // request with neither gets no body header.
        bytes != null -> head.append("Content-Length: ${bytes.size}\r\n")
        stream != null -> head.append("Transfer-Encoding: chunked\r\n")
      }
      out.write(head.append("\r\n").toString().toByteArray())
      if (bytes != null) out.write(bytes)
      if (stream != null) stream.use {
        val buf = ByteArray(65536)
        while (true) {
          val n = it.read(buf)
          if (n < 0) break
          if (n == 0) continue
          // Each chunk is its size in hex, a CRLF, the data and another CRLF; a 65536-byte read is
          // announced as "10000". Empty reads are skipped because a size of 0 would end the body.
          out.write("${Integer.toHexString(n)}\r\n".toByteArray())
          out.write(buf, 0, n)
          out.write("\r\n".toByteArray())
        }
        out.write("0\r\n\r\n".toByteArray())
      }
      out.flush()
      val input = BufferedInputStream(connection.input, 65536)
      val statusLine = readLine(input) ?: error("The Docker engine closed the connection")
      // For "HTTP/1.1 200 OK", the second space-separated field gives 200.
      val code = statusLine.split(" ").getOrNull(1)?.toIntOrNull() ?: error("Bad HTTP status line: $statusLine")
      // Names are matched case-insensitively, and a repeated header collects all its values.
      val headers = TreeMap<String, MutableList<String>>(String.CASE_INSENSITIVE_ORDER)
      while (true) {
        val line = readLine(input)
        if (line.isNullOrEmpty()) break
        val colon = line.indexOf(':')
        if (colon > 0) headers.getOrPut(line.substring(0, colon).trim()) { mutableListOf() }.add(line.substring(colon + 1).trim())
      }
      val length = headers["Content-Length"]?.firstOrNull()?.toLongOrNull()
      val body: InputStream = when {
        // Chunked framing takes precedence over Content-Length. With neither, the body runs until
        // the engine closes the stream.
        headers["Transfer-Encoding"]?.any { it.contains("chunked", true) } == true -> ChunkedInputStream(input)
        length != null -> LimitedInputStream(input, length)
        else -> input
      }
      return object : DockerHttpClient.Response {
        override fun getStatusCode() = code
        override fun getHeaders(): Map<String, List<String>> = headers
        override fun getHeader(name: String): String? = headers[name]?.firstOrNull()
        override fun getBody() = body
        override fun close() = connection.close()
      }
    }
    catch (e: Throwable) {
      // No Response will own the connection on this path, so it is closed here before rethrowing.
      connection.close()
      throw e
    }
  }

  /**
   * There is nothing to release here, because each connection is closed through its own Response.
   */
  override fun close() {}
}

/** Reads one CRLF- or LF-terminated line; null at end of stream. */
private fun readLine(input: InputStream): String? {
  val line = ByteArrayOutputStream()
  while (true) {
    val b = input.read()
    // At end of stream, a partial line without a terminator is still returned. ISO_8859_1 maps
    // each byte to one char.
    if (b < 0) return if (line.size() == 0) null else line.toString(Charsets.ISO_8859_1)
    if (b == '\n'.code) return line.toString(Charsets.ISO_8859_1).removeSuffix("\r")
    line.write(b)
  }
}

private class LimitedInputStream(input: InputStream, private var left: Long) : FilterInputStream(input) {
  /**
   * Reads stop once Content-Length bytes have been read, even if the underlying stream holds more.
   */
  override fun read(): Int = if (left <= 0) -1 else super.read().also { if (it >= 0) left-- }
  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (left <= 0) return -1
    // A request is capped at the bytes left: with 10 left and len 4096, at most 10 bytes are read.
    return super.read(b, off, minOf(len.toLong(), left).toInt()).also { if (it > 0) left -= it }
  }
}

/** Decodes an HTTP chunked body. */
private class ChunkedInputStream(private val input: InputStream) : InputStream() {
  private var left = 0L
  private var done = false

  /**
   * Returns true while the current chunk still has bytes, reading the next size line when the
   * current chunk is used up.
   */
  private fun next(): Boolean {
    if (done) return false
    if (left == 0L) {
      val size = readLine(input) ?: return false.also { done = true }
      // Chunk extensions after ';' are dropped, and a blank line is skipped. "1a;x" gives 26.
      left = size.substringBefore(';').trim().ifEmpty { return next() }.toLong(16)
      if (left == 0L) {
        // A zero-size chunk ends the body; any trailer lines are left unread.
        done = true
        return false
      }
    }
    return true
  }

  override fun read(): Int {
    val one = ByteArray(1)
    // Masking to 0..255 keeps the byte 0xFF from being mistaken for end of stream (-1).
    return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (len == 0) return 0
    if (!next()) return -1
    val n = input.read(b, off, minOf(len.toLong(), left).toInt())
    if (n < 0) {
      done = true
      return -1
    }
    left -= n
    // Consumes the CRLF that follows each chunk's data.
    if (left == 0L) readLine(input)
    return n
  }

  /**
   * Reports no more than what remains of the current chunk.
   */
  override fun available(): Int = if (done) 0 else minOf(left, input.available().toLong()).toInt()
}
