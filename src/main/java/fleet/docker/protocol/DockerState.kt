package fleet.docker.protocol

/** Health of the connection to one Docker engine, as reported by the docker worker. */
sealed interface DockerState {
  /** The engine answered; its containers and images are current. */
  data object Ok : DockerState
}

/** The error type of every docker call; [toString] is the message shown to the user. */
sealed class DockerError : DockerState {
  abstract val message: String
  final override fun toString(): String = message

  /** Free text, e.g. the stderr of a failed docker command. */
  data class GenericError(override val message: String) : DockerError()

  /** The docker executable could not be started. */
  data class ExecutableNotFound(val executable: String, override val message: String) : DockerError()

  /** The client found no daemon socket at [socketFile]. */
  data class SocketNotFound(val socketFile: String, override val message: String) : DockerError()

  /** The socket exists (or is remote) but the daemon does not answer. */
  data class DaemonNotRunning(val socketFile: String?, override val message: String) : DockerError()
}
