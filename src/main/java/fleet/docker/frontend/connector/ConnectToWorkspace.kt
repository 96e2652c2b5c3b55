/*
 * Reports the Docker session as opened, asks the ship to forward the workspace's ports, then hands
 * control to the supplied continuation.
 */
package fleet.docker.frontend.connector

import fleet.dock.api.ShipHandle
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal suspend fun DockerShipsHost.connectToWorkspace(
  scope: CoroutineScope,
  shipHandle: ShipHandle,
  params: DockerSupervisorWorkspaceParams,
  cc: suspend (CoroutineScope, ShipHandle) -> Unit,
) {
  reportDockerOpened(sshExecutor != null, DockerSupervisorReports.DockerSupervisorStatus.SUCCESS)

  // Ports travel as one JSON array string, so a port list of 8080 and 5005 becomes "[8080,5005]".
  shipHandle.await().perform("forwardPorts", mapOf("ports" to Json.encodeToString(ListSerializer(Int.serializer()), params.forwardedPorts)))

  cc(scope, shipHandle)
}
