// Stand-in for the host's settings: keys with defaults and schemas, stored in a JSON settings file.
package fleet.common.settings

import com.jetbrains.rhizomedb.*
import fleet.api.*
import fleet.api.workspace.document.*
import fleet.common.document.*
import fleet.kernel.*
import fleet.schema.common.*
import java.nio.file.*
import kotlinx.serialization.*
import kotlinx.serialization.json.*

class SettingsKey<T>(val key: String, val defaultValue: T, val serializer: KSerializer<T>, val schema: ValueSchema<T>? = null, val title: String? = null)

/** The settings file of this machine (system property fleet.settings, else ~/.config/fleet-stand-in/settings.json). */
val settingsFile: Path = Path.of(System.getProperty("fleet.settings") ?: (System.getProperty("user.home") + "/.config/fleet-stand-in/settings.json"))

private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

private fun read(file: Path): JsonObject =
  runCatching { json.parseToJsonElement(Files.readString(file)).jsonObject }.getOrElse { JsonObject(emptyMap()) }

private fun <T> read(key: SettingsKey<T>, file: Path): T? =
  read(file)[key.key]?.let { runCatching { json.decodeFromJsonElement(key.serializer, it) }.getOrNull() }

/** The value in the settings file, else the key's default. */
fun <T> querySettingsKey(key: SettingsKey<T>): T = read(key, settingsFile) ?: key.defaultValue

/** The value stored in [file] (the settings file when null), or null. */
fun <T> querySettingsKey(key: SettingsKey<T>, file: FileAddress?, mediaType: MediaType?): T? =
  read(key, file?.path?.toNio() ?: settingsFile)

/** Writes [value] into the settings file that [document] shows, and its text. */
suspend fun <T> changeInDocument(key: SettingsKey<T>, document: DocumentEntity, value: T) {
  val file = document.locationFileAddress?.path?.toNio() ?: settingsFile
  val text = json.encodeToString(JsonObject.serializer(), JsonObject(read(file) + (key.key to json.encodeToJsonElement(key.serializer, value))))
  file.parent?.let { Files.createDirectories(it) }
  Files.writeString(file, text)
  change {
    if (exists(document)) {
      document.text = text
      document.timestamp = System.currentTimeMillis()
    }
  }
}
