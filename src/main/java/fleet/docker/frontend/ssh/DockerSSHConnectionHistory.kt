/*
 * Keeps a recent-connections list of SSH settings as JSON in the global local storage taken from
 * the coroutine context. A read falls back to an empty history when nothing is stored. Each add or
 * remove builds a new immutable history, writes it to storage and returns it, so callers must keep
 * the returned value.
 */
package fleet.docker.frontend.ssh

import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.connectors.localStorage.JsonKey
import fleet.dock.connectors.localStorage.getJsonOrNull
import fleet.dock.connectors.localStorage.putJson
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// The SSH connections that passed a test, oldest first.
@Serializable
data class DockerSSHConnectionHistory(
  @Serializable(with = SettingsListSerializer::class) val connections: PersistentList<SshConnectionSettings> = persistentListOf(),
)

/**
 * Encodes the persistent list as an ordinary JSON list and turns the decoded plain list back into
 * a persistent list.
 */
private object SettingsListSerializer : KSerializer<PersistentList<SshConnectionSettings>> {
  private val list = ListSerializer(SshConnectionSettings.serializer())
  override val descriptor = list.descriptor
  override fun serialize(encoder: Encoder, value: PersistentList<SshConnectionSettings>) = list.serialize(encoder, value)
  override fun deserialize(decoder: Decoder) = list.deserialize(decoder).toPersistentList()
}

private val DOCKER_SSH_HISTORY = LocalStorageKey("docker_history", "0")

private val DOCKER_SSH_HISTORY_JSON = JsonKey(DOCKER_SSH_HISTORY, DockerSSHConnectionHistory.serializer())

private const val HISTORY_LENGTH = 10

/**
 * Get docker ssh connection history from local storage
 */
suspend fun getSshConnectionHistory(): DockerSSHConnectionHistory {
  return getStorage().getJsonOrNull(DOCKER_SSH_HISTORY_JSON) ?: DockerSSHConnectionHistory()
}

// Global local storage taken from the current coroutine context
private suspend fun getStorage(): LocalStorage = coroutineScope {
  // Throws if the coroutine context has no LocalStorage element, so callers must run inside such a
  // context.
  coroutineContext[LocalStorage]!!.global
}

/**
 * Add docker ssh connection to local storage history
 */
suspend fun DockerSSHConnectionHistory.addConnectionToHistory(connectionSettings: SshConnectionSettings): DockerSSHConnectionHistory {
  // Removing first moves an existing equal entry to the end instead of adding a duplicate.
  val updated = connections.remove(connectionSettings).add(connectionSettings)
  // Keep only the last HISTORY_LENGTH connections
  val newConnections = updated.subList((updated.size - HISTORY_LENGTH).coerceAtLeast(0), updated.size).toPersistentList()
  // With 11 entries after the add, the start is 1 and the oldest entry is dropped; with 3 entries
  // the start is coerced to 0.
  val newHistory = copy(connections = newConnections)
  getStorage().putJson(DOCKER_SSH_HISTORY_JSON, newHistory)
  return newHistory
}

/**
 * Remove docker ssh connection from local storage history
 */
suspend fun DockerSSHConnectionHistory.removeConnection(connection: SshConnectionSettings): Pair<DockerSSHConnectionHistory, SshConnectionSettings?> {
  val index = connections.indexOf(connection)
  // Throws IllegalStateException when the connection is not in the history.
  check(index != -1) { "Element should be from list" }
  val newConnections = connections.removeAt(index)
  // With [a, b, c], removing b gives a and removing a gives b; removing the only entry gives null.
  val newConnection = newConnections.getOrNull(index - 1) ?: newConnections.getOrNull(index)
  val newHistory = copy(connections = newConnections)
  getStorage().putJson(DOCKER_SSH_HISTORY_JSON, newHistory)
  return newHistory to newConnection
}
