// Stand-in for the host's supervisor helpers: launch request files, launcher arguments and output, the workspace connection.
package fleet.supervisor.api.util

import fleet.api.*
import fleet.bundles.*
import fleet.dock.api.*
import java.net.*
import java.nio.file.*
import kotlin.concurrent.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.sync.*
import kotlinx.serialization.json.*

/** Writes the launch request of the workspace to a local file and returns its path. */
suspend fun getLaunchWorkspaceShipRequestFilePath(
  workspaceId: WorkspaceId, shipDescriptor: ShipDescriptor, hostIp: String, flag: Boolean,
  projectDir: ProtocolPath?, pluginsConfig: ResolvedPluginsConfig?,
): Path = withContext(Dispatchers.IO) {
  val request = buildJsonObject {
    put("workspaceId", workspaceId.uid.id)
    put("version", shipDescriptor.version)
    put("hostIp", hostIp)
    put("projectDir", projectDir?.joinToString())
    put("openProject", flag)
    put("plugins", pluginsConfig?.plugins?.joinToString(","))
  }
  val dir = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "fleet-ship-requests"))
  dir.resolve("launch-${workspaceId.uid.id}.json").also { Files.writeString(it, request.toString()) }
}

fun getLauncherStartArguments(version: String, shipRequestPath: String): List<String> =
  listOf("launch", "--version", version, "--request", shipRequestPath)

fun getLauncherStopArguments(workspaceId: String): List<String> = listOf("stop", "--workspace", workspaceId)

class LauncherOutput(val port: Int?, val errors: List<String>?, val output: List<String>?)

/** Reads the launcher's lines until it prints "PORT=<n>"; "ERROR: x" lines are errors, the rest output. */
suspend fun processLauncherOutput(lines: Flow<String>): LauncherOutput {
  val errors = mutableListOf<String>()
  val output = mutableListOf<String>()
  var port: Int? = null
  lines.takeWhile { line ->
    val l = line.trim()
    when {
      l.startsWith("PORT=") -> port = l.removePrefix("PORT=").toIntOrNull()
      l.startsWith("ERROR:") -> errors += l.removePrefix("ERROR:").trim()
      else -> output += line
    }
    port == null
  }.collect()
  return LauncherOutput(port, errors, output)
}

/** A workspace over a line connection: each action is one line "ACTION JSON", answered by "ok ACTION". */
private class SocketShip(private val socket: Socket) : Ship {
  private val replies = Channel<String>(Channel.UNLIMITED)
  private val mutex = Mutex()
  val ended = CompletableDeferred<Unit>()

  init {
    thread(isDaemon = true, name = "ship ${socket.remoteSocketAddress}") {
      runCatching { socket.getInputStream().bufferedReader().forEachLine { replies.trySend(it) } }
      replies.close()
      ended.complete(Unit)
    }
  }

  override suspend fun perform(action: String, args: Map<String, String>) = mutex.withLock {
    withContext(Dispatchers.IO) { socket.getOutputStream().write("$action ${JsonObject(args.mapValues { JsonPrimitive(it.value) })}\n".toByteArray()) }
    val reply = replies.receiveCatching().getOrNull() ?: error("The workspace closed the connection")
    check(reply == "ok $action") { "The workspace refused $action: $reply" }
  }

  override fun close() = socket.close()
}

// A port Docker publishes accepts at once and drops the connection while nothing listens behind it yet: a socket
// closed by the far end within a moment is opened again.
private suspend fun connect(host: String, port: Int): Socket {
  suspend fun open() = withContext(Dispatchers.IO) {
    val s = Socket().apply { connect(InetSocketAddress(host, port), 5000); soTimeout = 300 }
    try { if (s.getInputStream().read() < 0) throw java.io.EOFException("closed by $host:$port") }
    catch (_: SocketTimeoutException) {}
    catch (e: java.io.IOException) { s.close(); throw e }
    s.apply { soTimeout = 0 }
  }
  repeat(19) { try { return open() } catch (e: java.io.IOException) { delay(500) } }
  return open()
}

/** Connects to the workspace at host:port, calls [cc] with its handle and returns when the session ends. */
suspend fun connectToWorkspace(
  host: String, port: Int, shipId: ShipId, shipDescriptor: ShipDescriptor, windowId: Long?,
  workspaceId: WorkspaceId, flag: Boolean, cc: suspend CoroutineScope.(ShipHandle) -> Unit,
) {
  val socket = connect(host, port)
  val ship = SocketShip(socket)
  try {
    coroutineScope { cc(ShipHandle(shipId, CompletableDeferred(ship))) }
    ship.ended.await()
  } finally {
    socket.close()
  }
}
