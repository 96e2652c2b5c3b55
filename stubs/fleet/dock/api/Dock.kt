// Stand-in for the host's dock: ships (workspaces) and the context elements host coroutines carry.
package fleet.dock.api

import fleet.dock.connectors.*
import fleet.net.*
import java.nio.file.*
import kotlin.coroutines.*
import kotlinx.coroutines.*
import kotlinx.serialization.*

data class DockPathKey(val name: String)

class DockPaths(private val paths: Map<DockPathKey, Path>) : AbstractCoroutineContextElement(DockPaths) {
  companion object Key : CoroutineContext.Key<DockPaths>
  fun getPath(key: DockPathKey): Path? = paths[key]
}

data class LocalStorageKey(val name: String, val version: String)

/** A persistent key-value store: one file per key in [dir]. */
class LocalStorage(val dir: Path) : AbstractCoroutineContextElement(LocalStorage) {
  companion object Key : CoroutineContext.Key<LocalStorage>
  val global: LocalStorage get() = this
  private fun file(k: LocalStorageKey) = dir.resolve("${k.name}-${k.version}".replace(Regex("[^A-Za-z0-9._-]"), "_"))
  fun get(k: LocalStorageKey): String? = file(k).takeIf { Files.exists(it) }?.let(Files::readString)
  fun put(k: LocalStorageKey, value: String) {
    Files.createDirectories(dir)
    Files.writeString(file(k), value)
  }
}

@Serializable
data class ShipDescriptor(val version: String)

data class ShipId(val id: String)

interface Ship {
  suspend fun perform(action: String, args: Map<String, String>)
  fun close()
}

class ShipHandle(val shipId: ShipId, private val ship: Deferred<Ship>) {
  suspend fun await(): Ship = ship.await()
  suspend fun shutdown() = await().close()
}

/** Where ships are launched; their sessions live as long as [scope]. */
class ShipScope(val scope: CoroutineScope) : AbstractCoroutineContextElement(ShipScope) {
  companion object Key : CoroutineContext.Key<ShipScope>
}

/** The dock elements that host coroutines (sagas, actions, workers) carry. */
val dockContext: CoroutineContext by lazy {
  val home = Path.of(System.getProperty("user.home"), ".cache", "fleet-stand-in")
  ShipScope(CoroutineScope(SupervisorJob() + Dispatchers.Default)) +
    DockPaths(mapOf(DockPathKeys.codeCachePath to home.resolve("codecache"))) +
    LocalStorage(home.resolve("storage")) + HttpClientApi()
}
