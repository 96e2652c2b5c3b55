// Stand-in for the host's typed open maps and serialized values.
package fleet.util.openmap

import kotlinx.serialization.*
import kotlinx.serialization.json.*

interface BoundedOpenMap<Domain, out V> {
  /** A key of values of type [T] in maps of [Domain]. */
  interface Key<Domain, T>

  operator fun <T : @UnsafeVariance V> get(key: Key<Domain, T>): T?

  companion object {
    @Suppress("UNCHECKED_CAST")
    fun <D, V> of(vararg entries: Pair<Key<D, *>, V>): BoundedOpenMap<D, V> = object : BoundedOpenMap<D, V> {
      val m = entries.toMap()
      override fun <T : V> get(key: Key<D, T>): T? = m[key] as T?
    }
  }
}

class SerializedValue(val json: JsonElement) {
  fun <T> get(s: KSerializer<T>): T = Json.decodeFromJsonElement(s, json)

  companion object {
    fun <T> fromDeserializedValue(value: T, s: KSerializer<T>): SerializedValue = SerializedValue(Json.encodeToJsonElement(s, value))
  }
}
