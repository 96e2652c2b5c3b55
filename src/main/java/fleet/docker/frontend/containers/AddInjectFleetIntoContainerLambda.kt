/*
 * Launches a workspace attached to a given Docker container and returns a deferred handle to the
 * ship it starts.
 */
package fleet.docker.frontend.containers

import fleet.api.WorkspaceId
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipScope
import fleet.docker.common.DockerContainer
import fleet.docker.frontend.connector.OpenDockerContainerRequest
import fleet.docker.frontend.connector.ShutdownAction
import fleet.docker.frontend.connector.launchWorkspace
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class AddInjectFleetIntoContainerLambda(private val container: DockerContainer) {
  suspend operator fun CoroutineScope.invoke(): Deferred<ShipHandle> {
    // Each call builds a request with no shutdown action, an empty list and a new random workspace
    // id.
    val supervisorParams = OpenDockerContainerRequest(container.id, ShutdownAction.NONE, emptyList(), null, WorkspaceId(UID.random()), null)
    // A ShipScope must be present in the calling coroutine context, or the non-null assertion
    // throws.
    return supervisorParams.launchWorkspace(coroutineContext[ShipScope]!!)
  }

}
