// Stand-in for the host's JSON values in local storage.
package fleet.dock.connectors.localStorage

import fleet.dock.api.*
import kotlinx.coroutines.*
import kotlinx.serialization.*
import kotlinx.serialization.json.*

class JsonKey<T>(val key: LocalStorageKey, val serializer: KSerializer<T>)

private val json = Json { ignoreUnknownKeys = true }

suspend fun <T> LocalStorage.getJsonOrNull(k: JsonKey<T>): T? =
  withContext(Dispatchers.IO) { get(k.key) }?.let { runCatching { json.decodeFromString(k.serializer, it) }.getOrNull() }

suspend fun <T> LocalStorage.putJson(k: JsonKey<T>, v: T) = withContext(Dispatchers.IO) { put(k.key, json.encodeToString(k.serializer, v)) }
