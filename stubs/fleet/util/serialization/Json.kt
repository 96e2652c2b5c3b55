// Stand-in for the host's lenient JSON format (unknown keys, comments, trailing commas).
package fleet.util.serialization

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

@OptIn(ExperimentalSerializationApi::class)
val DefaultJson: Json = Json {
  ignoreUnknownKeys = true
  isLenient = true
  allowComments = true
  allowTrailingComma = true
  explicitNulls = false
}
