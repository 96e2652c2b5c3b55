/*
 * Json configuration that makes decoding skip keys the target type does not declare.
 */
package fleet.docker.frontend.devcontainers.vscode

import kotlinx.serialization.json.JsonBuilder

internal object JsonSettings : (JsonBuilder) -> Unit {
  override fun invoke(jsonBuilder: JsonBuilder) {
    jsonBuilder.ignoreUnknownKeys = true
  }
}
