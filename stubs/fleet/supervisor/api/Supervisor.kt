// Stand-in for the host's ship-host supervisors: a plug-in registers one per host key; it makes the hosts that launch ships.
package fleet.supervisor.api

import fleet.common.*
import fleet.dock.api.*
import fleet.kernel.plugins.*
import fleet.util.openmap.*
import java.util.concurrent.*
import kotlinx.coroutines.*
import kotlinx.serialization.*

class SupervisorKey(val key: String)

class LaunchShipScope(val dockSessionName: String)

interface ShipsHost<P> {
  fun fsService(): FsService?
  fun emptyWorkspaceParams(): P
  suspend fun shipParams(path: String): P

  /** Launches the ship, calls [cc] with its handle once connected, and returns when the session ends. */
  suspend fun LaunchShipScope.launchShip(windowId: Long?, shipId: ShipId, params: P, cc: suspend CoroutineScope.(ShipHandle) -> Unit)
}

interface ShipHostSupervisor<P> {
  val key: SupervisorKey
  val paramsSerializer: KSerializer<P>

  /** The host for one session, from the launch request's host and session parameters. */
  suspend fun shipsHost(hostSessionParams: SerializedValue, hostParams: SerializedValue, shipDescriptor: ShipDescriptor): ShipsHost<P>

  /** Called when the session of [host] has ended. */
  suspend fun sessionEnded(host: ShipsHost<P>) {}
}

val shipHostSupervisors = ConcurrentHashMap<String, ShipHostSupervisor<*>>()

fun ContributionScope.shipHostSupervisor(s: ShipHostSupervisor<*>) {
  shipHostSupervisors[s.key.key] = s
}
