// Stand-in for the host's port forwarding: a local port relayed to a port of the network service's host.
package fleet.plugins.network.frontend.api

import com.jetbrains.rhizomedb.*
import fleet.common.*
import fleet.kernel.*
import fleet.kernel.plugins.*
import java.io.InputStream
import java.io.OutputStream
import java.net.*
import kotlin.concurrent.*
import kotlinx.coroutines.*

interface VisibleTcpProxyEntity : Entity {
  var fromPort: Int // on the service's host
  var toPort: Int // on this machine's loopback
}

private fun relay(from: InputStream, to: OutputStream, vararg close: Socket) = thread(isDaemon = true) {
  runCatching { from.copyTo(to) }
  close.forEach { runCatching { it.close() } }
}

/** Opens a loopback port relayed to [port] on the service's host (this machine); deleting the entity closes it. */
suspend fun NetworkService.visiblyForwardPort(scope: PluginScope, port: Int, name: String?): VisibleTcpProxyEntity {
  val server = withContext(Dispatchers.IO) { ServerSocket(0, 50, InetAddress.getLoopbackAddress()) }
  thread(isDaemon = true, name = "forward ${server.localPort} -> $port") {
    while (!server.isClosed) {
      val client = runCatching { server.accept() }.getOrNull() ?: break
      runCatching { Socket(InetAddress.getLoopbackAddress(), port) }.onSuccess { target ->
        relay(client.getInputStream(), target.getOutputStream(), client, target)
        relay(target.getInputStream(), client.getOutputStream(), client, target)
      }.onFailure { client.close() }
    }
  }
  val entity = change { new(VisibleTcpProxyEntity::class) { fromPort = port; toPort = server.localPort } }
  entity.onDispose(scope) { server.close() }
  return entity
}
