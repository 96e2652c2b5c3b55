/*
 * Shared types of the Docker supervisor: its logger, the shutdown choice, the open request, the
 * two serializable param sets, the launch failure with the captured process output, and a report
 * status. Two small helpers log a usage record and post a Docker error notification.
 */
package fleet.docker.frontend.connector

import fleet.api.ProtocolPath
import fleet.api.WorkspaceId
import fleet.docker.frontend.ssh.SshConnectionSettings
import fleet.frontend.notifications.createErrorNotification as notifyError
import fleet.kernel.change
import fleet.util.logging.KLogger
import fleet.util.logging.logger
import kotlinx.serialization.Serializable

object DockerSupervisor {
  val log: KLogger = logger<DockerSupervisor>()
}

// What the container's workspace does with the container when the workspace ends.
@Serializable
enum class ShutdownAction { STOP, NONE }

/**
 * Holds the fields of both param classes below, plus the container id.
 */
data class OpenDockerContainerRequest(
  val containerId: String,
  val shutdownAction: ShutdownAction,
  val forwardedPorts: List<Int>,
  val sshConnectionSettings: SshConnectionSettings?,
  val workspaceId: WorkspaceId?,
  val projectDir: ProtocolPath?,
)

/**
 * Decoded again from hostParams in DockerShipHostSupervisor.shipsHost, which applies the shutdown
 * action and SSH settings to the whole host.
 */
@Serializable
data class DockerSupervisorHostParams(val shutdownAction: ShutdownAction, val sshConnectionSettings: SshConnectionSettings?)

@Serializable
data class DockerSupervisorWorkspaceParams(val workspaceId: WorkspaceId, val forwardedPorts: List<Int>, val projectDir: ProtocolPath?)

/**
 * error becomes the exception message; any of the three output lists may be null when it was not
 * captured.
 */
class LaunchException(val error: String, val processErrors: List<String>?, val stdout: List<String>?, val stderr: List<String>?) : Exception(error)

object DockerSupervisorReports {
  enum class DockerSupervisorStatus { SUCCESS, LAUNCHER_ERROR, UNKNOWN_ERROR }
}

// One usage record per workspace opened in a container; reporting never fails the caller.
internal fun reportDockerOpened(viaSsh: Boolean, status: DockerSupervisorReports.DockerSupervisorStatus) {
  // runCatching swallows any exception thrown by the logger.
  runCatching { DockerSupervisor.log.info("docker.opened viaSsh=$viaSsh status=$status") }
}

internal suspend fun createErrorNotification(message: String) {
  // The notification is created inside a change transaction under the title Docker.
  change { notifyError(message, "Docker") }
}
