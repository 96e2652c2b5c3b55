// Stand-in for the host's run-task protocol.
package fleet.protocol.run

import fleet.api.FileAddress
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class RunTask(val taskName: String, val type: String, val workingDirectory: FileAddress, val configuration: JsonElement)

@Serializable
class CommandLineTask(val exe: String, val args: List<String>) {
  companion object { const val TYPE = "command-line" }
}
