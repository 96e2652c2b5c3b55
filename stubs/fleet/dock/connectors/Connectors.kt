// Stand-in for the host's dock connectors: launching a ship through the supervisor registered for a host key.
package fleet.dock.connectors

import fleet.dock.api.*
import fleet.supervisor.api.*
import fleet.util.*
import fleet.util.openmap.*
import kotlin.coroutines.*
import kotlinx.coroutines.*

object DockPathKeys {
  val bundledCodeCachePath = DockPathKey("bundledCodeCache")
  val codeCachePath = DockPathKey("codeCache")
}

sealed class SupervisorShipArgs {
  class Params(val value: SerializedValue) : SupervisorShipArgs()
}

/** The ship of this host's version (system property fleet.version). */
suspend fun getDefaultShipDescriptor(ctx: CoroutineContext): ShipDescriptor = ShipDescriptor(System.getProperty("fleet.version") ?: "1.0")

/**
 * Finds the supervisor registered for [hostKey], gets a ships host from it and launches the ship in this scope.
 * The result completes with the handle once the ship is connected, or fails if the launch ends without one.
 */
suspend fun ShipScope.launchSupervisedShip(
  dockSessionName: String, hostKey: String, shipDescriptor: ShipDescriptor,
  hostSessionParams: SerializedValue, hostParams: SerializedValue, shipArgs: SupervisorShipArgs,
): Deferred<ShipHandle> {
  val supervisor = shipHostSupervisors[hostKey] ?: error("No ship host supervisor for $hostKey")
  return launch(supervisor, dockSessionName, shipDescriptor, hostSessionParams, hostParams, shipArgs)
}

private suspend fun <P> ShipScope.launch(
  supervisor: ShipHostSupervisor<P>, name: String, descriptor: ShipDescriptor,
  sessionParams: SerializedValue, hostParams: SerializedValue, args: SupervisorShipArgs,
): Deferred<ShipHandle> {
  val host = supervisor.shipsHost(sessionParams, hostParams, descriptor)
  val params = (args as? SupervisorShipArgs.Params)?.value?.get(supervisor.paramsSerializer) ?: host.emptyWorkspaceParams()
  val handle = CompletableDeferred<ShipHandle>()
  scope.launch(currentCoroutineContext().minusKey(Job)) {
    try {
      with(host) { LaunchShipScope(name).launchShip(null, ShipId(UID.random().id), params) { handle.complete(it) } }
    } finally {
      handle.completeExceptionally(IllegalStateException("The workspace was not launched"))
      withContext(NonCancellable) { supervisor.sessionEnded(host) }
    }
  }
  return handle
}
