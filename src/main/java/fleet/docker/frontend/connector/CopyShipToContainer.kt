package fleet.docker.frontend.connector

import fleet.api.ProtocolPath
import fleet.common.SimpleProgressProvider

/**
 * Copies the launch ship request into the container's supervisor ship directory,
 * going through SSH when an SSH executor is present.
 */
internal suspend fun DockerShipsHost.copyShipToContainer(
  launchShipRequestPath: ProtocolPath,
  remoteLaunchShipRequestPath: String,
  progress: SimpleProgressProvider,
) = executor.sshAwareCopyToContainer(
  sshExecutor,
  FLEET_SUPERVISOR_SHIP_DIR,
  containerId,
  launchShipRequestPath,
  remoteLaunchShipRequestPath,
  progress
)
