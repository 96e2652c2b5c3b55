/*
 * Holds serializable SSH target settings and renders them as host:port or user@host:port strings.
 */
package fleet.docker.frontend.ssh

import kotlinx.serialization.Serializable

@Serializable
data class SshConnectionSettings(
  val host: String,
  val user: String?,
  val identityKeyPath: String?,
  val port: Int?,
  val dockerPath: String = "docker",
) {
  /**
   * Without a port this is just the host; host box with port 2222 gives box:2222.
   */
  val hostAndPort: String get() = port?.let { "$host:$it" } ?: host
  val presentation: String get() = buildString {
    if (user != null) {
      append(user).append("@")
    }
    append(host)
    if (port != null) {
      append(":").append(port)
    }
  }
}
