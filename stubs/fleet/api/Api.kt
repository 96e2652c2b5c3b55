// Stand-in for the host's core API: results, exit statuses, paths, addresses and process I/O helpers.
package fleet.api

import fleet.common.*
import fleet.rpc.core.*
import fleet.util.*
import java.io.ByteArrayOutputStream
import java.nio.file.*
import kotlinx.coroutines.channels.*
import kotlinx.coroutines.flow.*
import kotlinx.serialization.*

sealed class RpcResult<out T, out E> {
  data class Success<out T>(val value: T) : RpcResult<T, Nothing>()
  data class Failure<out E>(val error: E) : RpcResult<Nothing, E>()

  fun getOrThrow(): T = when (this) {
    is Success -> value
    is Failure -> throw (error as? Throwable ?: IllegalStateException(error.toString()))
  }

  fun getOrNull(): T? = (this as? Success)?.value

  companion object {
    fun <T> success(v: T): RpcResult<T, Nothing> = Success(v)
    fun <E> failure(e: E): RpcResult<Nothing, E> = Failure(e)
  }
}

inline fun <T, E, E2> RpcResult<T, E>.mapError(f: (E) -> E2): RpcResult<T, E2> = when (this) {
  is RpcResult.Success -> this
  is RpcResult.Failure -> RpcResult.Failure(f(error))
}

inline fun <T, R, E> RpcResult<T, E>.andThen(f: (T) -> RpcResult<R, E>): RpcResult<R, E> = when (this) {
  is RpcResult.Success -> f(value)
  is RpcResult.Failure -> this
}

fun <T> RpcResult<T, *>.unwrap(): T = getOrThrow()

sealed class ExitStatus {
  data class ExitCode(val code: Int) : ExitStatus()
  data class Signal(val signal: Any) : ExitStatus()
}

val ExitStatus.exitCode: Int? get() = (this as? ExitStatus.ExitCode)?.code

@JvmName("exitCodeOf")
fun ExitStatus.getExitCode(): Int? = exitCode

enum class Os {
  Linux, Macos, Windows, Other;

  companion object {
    val current: Os = System.getProperty("os.name").lowercase().let { n -> entries.firstOrNull { n.startsWith(it.name.lowercase().take(3)) } ?: Other }
  }
}

fun Os.isUnix(): Boolean = this == Os.Linux || this == Os.Macos

@Serializable
data class Root(val name: String) {
  companion object { val Unix = Root("/") }
}

@Serializable
data class ProtocolPath(val root: Root, val components: List<String>) {
  fun resolveChild(child: String): ProtocolPath = ProtocolPath(root, components + toComponents(child))
  fun child(name: String): ProtocolPath = resolveChild(name)
  fun parent(): ProtocolPath? = if (components.isEmpty()) null else ProtocolPath(root, components.dropLast(1))
  val name: String get() = components.lastOrNull() ?: ""
  fun joinToString(): String =
    if (root == Root.Unix) "/" + components.joinToString("/") else root.name + "\\" + components.joinToString("\\")
  fun toNio(): Path = Path.of(joinToString())
  override fun toString(): String = joinToString()

  companion object {
    fun toComponents(path: String): List<String> = path.split('/').filter { it.isNotEmpty() && it != "." }

    /** Parses an absolute path of [os]; throws on a relative one. */
    fun of(path: String, os: Os = Os.current): ProtocolPath =
      if (os == Os.Windows) {
        val m = requireNotNull(Regex("""^([A-Za-z]:)[\\/]?(.*)$""").find(path)) { "Not an absolute Windows path: $path" }
        ProtocolPath(Root(m.groupValues[1]), m.groupValues[2].split('/', '\\').filter { it.isNotEmpty() && it != "." })
      } else {
        require(path.startsWith("/")) { "Not an absolute path: $path" }
        ProtocolPath(Root.Unix, toComponents(path))
      }

    fun of(path: Path): ProtocolPath = of(path.toAbsolutePath().normalize().toString())
    fun ofOrNull(path: String): ProtocolPath? = runCatching { of(path) }.getOrNull()
  }
}

@Serializable
data class HostId(val id: String) {
  companion object { val Local = HostId("local") }
}

@Serializable
data class FileAddress(val hostId: HostId, val path: ProtocolPath)

fun FileAddress.parent(): FileAddress? = path.parent()?.let { FileAddress(hostId, it) }
val FileAddress.name: String get() = path.name

@Serializable
data class WorkspaceId(val uid: UID)

class Pty(val cols: Int, val rows: Int, val flag: Boolean)

class IOError(val text: String) {
  override fun toString(): String = text
}

fun IOError.message(): String = text

suspend fun ReceiveChannel<Blob>.readAllBytes(): ByteArray {
  val out = ByteArrayOutputStream()
  for (b in this) out.write(b.bytes)
  return out.toByteArray()
}

@JvmName("readAllBytesOf")
suspend fun readAllBytes(ch: ReceiveChannel<Blob>): ByteArray = ch.readAllBytes()

/** UTF-8 lines across chunk boundaries, without terminators. */
fun Flow<Blob>.lines(): Flow<String> = flow {
  val buf = ByteArrayOutputStream()
  collect { b ->
    for (x in b.bytes) {
      if (x == '\n'.code.toByte()) {
        emit(buf.toString(Charsets.UTF_8).removeSuffix("\r"))
        buf.reset()
      } else buf.write(x.toInt())
    }
  }
  if (buf.size() > 0) emit(buf.toString(Charsets.UTF_8))
}

suspend fun FsService.exists(path: ProtocolPath): Boolean = fsIo { Files.exists(nio(path)) }.getOrNull() == true
suspend fun FsService.readFile(path: ProtocolPath): RpcResult<ByteArray, IOError> = fsIo { Files.readAllBytes(nio(path)) }
suspend fun FsService.readFileAndUnwrap(path: ProtocolPath): ByteArray = readFile(path).getOrThrow()
suspend fun FsService.createFileThrowing(path: ProtocolPath, content: ByteArray) {
  fsIo { nio(path).parent?.let { Files.createDirectories(it) }; Files.write(nio(path), content) }.getOrThrow()
}
