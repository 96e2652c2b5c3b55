/*
 * Tears down a helper container by first closing any SSH port-forwarding process held in the
 * shared reference, then removing the container and logging each step.
 */
package fleet.docker.frontend.connector

import fleet.api.exec.ExecApiProcess
import fleet.docker.common.removeContainer
import kotlin.jvm.internal.Ref

internal suspend fun DockerShipsHost.removeHelperContainer(
  sshPortForwardingProcess: Ref.ObjectRef<ExecApiProcess?>,
  helperContainerId: String,
) {
  val log = DockerSupervisor.log
  if (sshPortForwardingProcess.element != null) {
    if (log.isInfoEnabled) {
      log.info("Close SSH port forwarding process")
    }
    sshPortForwardingProcess.element?.close()
  }

  if (log.isInfoEnabled) {
    log.info("Remove helper container")
  }
  // getOrThrow rethrows a failed removal, so the final log line follows only a successful removal.
  removeContainer(executor, helperContainerId).getOrThrow()
  if (log.isInfoEnabled) {
    log.info("Helper container removed")
  }
}
