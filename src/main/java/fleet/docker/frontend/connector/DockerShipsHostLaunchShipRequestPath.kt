/*
 * Resolves a workspace's launch-ship request file through getLaunchWorkspaceShipRequestFilePath
 * and wraps it as a ProtocolPath. The flag argument is true only when a project directory is given
 * outside unpublished builds.
 */
package fleet.docker.frontend.connector

import fleet.api.ProtocolPath
import fleet.preferences.isFleetUnpublishedBuild
import fleet.supervisor.api.util.getLaunchWorkspaceShipRequestFilePath

internal suspend fun DockerShipsHost.launchShipRequestPath(params: DockerSupervisorWorkspaceParams): ProtocolPath {
  return getLaunchWorkspaceShipRequestFilePath(
    params.workspaceId,
    shipDescriptor,
    hostIp,
    params.projectDir != null && !isFleetUnpublishedBuild(),
    params.projectDir,
    pluginsConfig,
  ).let { ProtocolPath.of(it) }
}
