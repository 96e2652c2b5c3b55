/*
 * Stops the workspace given by params inside this host's container through the remote launcher.
 */
package fleet.docker.frontend.connector

internal suspend fun DockerShipsHost.stopRemoteWorkspace(params: DockerSupervisorWorkspaceParams) {
  val log = DockerSupervisor.log
  if (log.isInfoEnabled) {
    log.info("Stop workspace")
  }
  executor.stopWorkspace(remoteLauncherPath, params.workspaceId, containerId)
}
