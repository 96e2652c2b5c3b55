/*
 * Thin extension steps on DockerShipsHost, each forwarding its arguments to the helper or executor
 * call that does the work. Two of them adapt the Ref holder that helperContainerId fills and
 * removeHelperContainer reads, so callers pass a plain ExecApiProcess instead of a Ref.
 */
package fleet.docker.frontend.connector

import fleet.api.ProtocolPath
import fleet.api.exec.ExecApiProcess
import fleet.common.SimpleProgressProvider
import fleet.dock.api.ShipHandle
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

// The steps DockerShipsHost.launchShip runs, each handing on to the piece that does the work.

internal suspend fun DockerShipsHost.prepareLaunchShipRequest(params: DockerSupervisorWorkspaceParams): ProtocolPath =
  launchShipRequestPath(params)

/**
 * Copies the local launch request file to the given path inside the container, reporting to
 * progress.
 */
internal suspend fun DockerShipsHost.uploadLaunchRequest(launchRequest: ProtocolPath, remote: String, progress: SimpleProgressProvider) =
  copyShipToContainer(launchRequest, remote, progress)

/**
 * Runs the uploaded launcher on the uploaded request inside the container, passing the ship's
 * version; the Int is whatever the executor returns.
 */
internal suspend fun DockerShipsHost.launchWorkspace(remoteLaunchRequest: String): Int =
  executor.launchWorkspace(remoteLauncherPath, remoteLaunchRequest, containerId, shipDescriptor.version)

internal suspend fun DockerShipsHost.prepareHelperContainer(
  scope: CoroutineScope, progress: SimpleProgressProvider,
  port: Int, host: String, portOnHost: Int, onForwarding: (ExecApiProcess?) -> Unit,
): String {
  // helperContainerId stores the forwarding process it starts in this holder.
  val forwarding = Ref.ObjectRef<ExecApiProcess?>()
  return try {
    helperContainerId(scope, progress, port, host, portOnHost, forwarding)
  }
  finally {
    // Runs even when helperContainerId throws, so the caller still gets a forwarding process that
    // was started before the failure, or null if none was.
    onForwarding(forwarding.element)
  }
}

/**
 * The returned lambda defers the connection until a ship handle is passed to it, and then hands
 * host, handle, params and cc to connectToWorkspace.
 */
internal fun DockerShipsHost.connectedWorkspace(
  params: DockerSupervisorWorkspaceParams,
  cc: suspend CoroutineScope.(ShipHandle) -> Unit,
): suspend CoroutineScope.(ShipHandle) -> Unit = { handle -> connectToWorkspace(this, handle, params, cc) }

/**
 * Wraps the plain process back into a Ref, the form removeHelperContainer takes.
 */
internal suspend fun DockerShipsHost.stopSshForwarding(process: ExecApiProcess?, helperContainerId: String) =
  removeHelperContainer(Ref.ObjectRef<ExecApiProcess?>().also { it.element = process }, helperContainerId)

internal suspend fun DockerShipsHost.stopWorkspace(params: DockerSupervisorWorkspaceParams) = stopRemoteWorkspace(params)
