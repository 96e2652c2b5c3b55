// Stand-in for the host's utilities: ids, local network helpers, enum sets.
package fleet.util

import java.net.*
import java.util.*
import kotlinx.serialization.*
import kotlinx.serialization.descriptors.*
import kotlinx.serialization.encoding.*

/** A unique id; its text is file-name safe. */
@Serializable(with = UID.Serializer::class)
data class UID(val id: String) {
  override fun toString(): String = id

  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString().replace("-", ""))
  }

  object Serializer : KSerializer<UID> {
    override val descriptor = PrimitiveSerialDescriptor("fleet.util.UID", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: UID) = encoder.encodeString(value.id)
    override fun deserialize(decoder: Decoder) = UID(decoder.decodeString())
  }
}

object NetUtils {
  fun localHost(): String = "127.0.0.1"
  fun findAvailableSocketPort(): Int = ServerSocket(0).use { it.localPort }
}

class EnumSet<E : Enum<E>>(val values: Set<E>) : Set<E> by values

fun <E : Enum<E>> enumSetOf(vararg e: E): EnumSet<E> = EnumSet(e.toSet())
