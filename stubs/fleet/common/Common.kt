// Stand-in for the host's per-host services: processes (ExecService), files (FsService), network, progress.
package fleet.common

import fleet.api.*
import fleet.common.topology.*
import fleet.rpc.core.*
import java.io.File
import java.io.InputStream
import java.nio.file.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.*
import kotlinx.coroutines.flow.*

interface ExecService : HostServiceEntity {
  val os: Os

  /** Spawns in [workingDir] (null [environment] = inherit), pumps [stdin] in and stdout/stderr out (closed at EOF); closing [control] kills it. */
  suspend fun exec(
    executable: String, args: List<String>, workingDir: String, environment: Map<String, String>?,
    stdin: ReceiveChannel<Blob>, control: ReceiveChannel<Blob>, stdout: SendChannel<Blob>, stderr: SendChannel<Blob>, pty: Pty?,
  ): RpcResult<Spawned, IOError> {
    val cmd = listOf(executable) + args
    // A terminal request runs the command under `script`, which gives it a pseudo-terminal.
    val pb = ProcessBuilder(if (pty == null) cmd else listOf("script", "-qfec", cmd.joinToString(" ") { "'" + it.replace("'", "'\\''") + "'" }, "/dev/null"))
      .directory(File(workingDir))
    environment?.let { pb.environment().putAll(it) }
    if (pty != null) pb.environment().apply { putIfAbsent("TERM", "xterm"); put("COLUMNS", "${pty.cols}"); put("LINES", "${pty.rows}") }
    val p = try { pb.start() } catch (e: Exception) { return RpcResult.failure(IOError("Cannot run $executable: ${e.message}")) }
    pump(p.inputStream, stdout)
    pump(p.errorStream, stderr)
    val input = ioScope.launch {
      runCatching { for (b in stdin) p.outputStream.run { write(b.bytes); flush() } }
      runCatching { p.outputStream.close() }
    }
    val ctl = ioScope.launch { for (c in control) Unit; p.descendants().forEach { it.destroy() }; p.destroy() }
    return RpcResult.success(Spawned(p.pid(), ioScope.async {
      val code = runInterruptible { p.waitFor() }
      ctl.cancel(); input.cancel()
      ExitStatus.ExitCode(code)
    }))
  }

  class Spawned(val pid: Long?, val exitCode: Deferred<ExitStatus>)
}

private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** Reads without bound into a buffer, so the process never blocks on an undrained channel; closes [to] at EOF. */
private fun pump(from: InputStream, to: SendChannel<Blob>) {
  val buf = Channel<Blob>(Channel.UNLIMITED)
  ioScope.launch {
    val a = ByteArray(8192)
    while (true) {
      val n = try { from.read(a) } catch (e: Exception) { -1 }
      if (n < 0) break
      buf.trySend(Blob(a.copyOf(n)))
    }
    buf.close()
  }
  ioScope.launch {
    runCatching { for (b in buf) to.send(b) }
    to.close()
  }
}

interface FsService : HostServiceEntity {
  val userHome: ProtocolPath?
  val io: FsIo?

  fun nio(p: ProtocolPath): Path = Path.of((io?.root ?: "") + p.joinToString())
  suspend fun delete(path: ProtocolPath, recursive: Boolean): RpcResult<Unit, IOError> = fsIo { Files.delete(nio(path)) }

  suspend fun listDirectory(path: String): List<Pair<String, Boolean>> = fsIo {
    Files.list(nio(ProtocolPath.of(path))).use { s -> s.map { it.fileName.toString() to Files.isDirectory(it) }.toList() }
  }.getOrThrow()
  suspend fun makeDirectory(path: String) { fsIo { Files.createDirectories(nio(ProtocolPath.of(path))) }.getOrThrow() }
  suspend fun createFile(path: String) { fsIo { Files.createFile(nio(ProtocolPath.of(path))) }.getOrThrow() }
  suspend fun rename(from: String, to: String) { fsIo { Files.move(nio(ProtocolPath.of(from)), nio(ProtocolPath.of(to))) }.getOrThrow() }
}

/** java.nio under [root], put before every path: "" on this machine, or e.g. a container's root directory. */
open class FsIo(val root: String)
class LocalFsIo(root: String = "") : FsIo(root)

internal suspend fun <T> fsIo(f: () -> T): RpcResult<T, IOError> = withContext(Dispatchers.IO) {
  try { RpcResult.success(f()) } catch (e: Exception) { RpcResult.failure(IOError(e.message ?: e.toString())) }
}

interface NetworkService : HostServiceEntity

class SimpleProgressProvider(val title: String) {
  data class State(val message: String? = null)

  val state = MutableStateFlow(State())
  fun update(f: (State) -> State) = state.update(f)
}

suspend fun <T> withProgress(message: String, block: suspend CoroutineScope.(SimpleProgressProvider) -> T): T = coroutineScope {
  block(SimpleProgressProvider(message))
}

/** Parses a user-typed path on [fs]'s host ("~" is its user home); fails on a relative or invalid path. */
fun fileAddress(fs: FsService, path: String): Result<FileAddress> = runCatching {
  val home = fs.userHome?.joinToString()
  val p = if (home != null && (path == "~" || path.startsWith("~/"))) home + path.drop(1) else path
  FileAddress(fs.servingHost.hostId, ProtocolPath.of(p.trim()))
}
