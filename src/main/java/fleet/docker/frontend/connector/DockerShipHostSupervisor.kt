/*
 * Turns an already running Docker container into a ships host. shipsHost decodes the container id
 * and host params and picks an executor: SSH when connection settings are given, the local docker
 * executor otherwise. It then attaches the container to a user network to get its name and
 * address, and copies the launcher and the code cache into the container. The returned host is
 * recorded with its shutdown action in a map shared with sessionEnded, which removes that record
 * and kills the container only for STOP.
 */
package fleet.docker.frontend.connector

import com.github.dockerjava.api.DockerClient
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.common.ExecService
import fleet.common.fs.service
import fleet.dock.api.ShipDescriptor
import fleet.docker.common.client.execOnIO
import fleet.docker.common.getDockerExecutor
import fleet.docker.common.killContainer
import fleet.docker.common.mkdir
import fleet.docker.frontend.ssh.SshExecutor
import fleet.docker.frontend.ssh.asDockerExecutor
import fleet.docker.frontend.utils.fixedCreateDockerClient
import fleet.frontend.layout.lastFocusedWindow
import fleet.kernel.plugins.PluginScope
import fleet.supervisor.api.ShipHostSupervisor
import fleet.supervisor.api.ShipsHost
import fleet.util.openmap.SerializedValue
import kotlinx.serialization.builtins.serializer
import java.io.File
import java.util.concurrent.ConcurrentHashMap

// Bridge network the helper container reaches the workspace container on by name (the default bridge has no DNS).
private const val HELPER_NETWORK = "fleet-docker"

/** Makes the hosts that launch workspaces inside containers (DockerSupervisorKey). */
internal class DockerShipHostSupervisor(private val pluginScope: PluginScope) : ShipHostSupervisor<DockerSupervisorWorkspaceParams> {
  override val key = DockerSupervisorKey
  override val paramsSerializer = DockerSupervisorWorkspaceParams.serializer()
  /**
   * Entries are added by shipsHost and removed by sessionEnded; removing a host that was never
   * recorded yields null, so sessionEnded then does nothing.
   */
  private val shutdownActions = ConcurrentHashMap<ShipsHost<DockerSupervisorWorkspaceParams>, ShutdownAction>()

  override suspend fun shipsHost(hostSessionParams: SerializedValue, hostParams: SerializedValue, shipDescriptor: ShipDescriptor): ShipsHost<DockerSupervisorWorkspaceParams> {
    // The session params carry only the container id, as a plain string.
    val containerId = hostSessionParams.get(String.serializer())
    val params = hostParams.get(DockerSupervisorHostParams.serializer())
    // The local exec service is needed even when the daemon is reached over SSH, because the SSH
    // executor and the docker client are built on it.
    val execService = checkNotNull(service<ExecService>(HostId.Local)) { "No exec service on this machine" }
    val sshExecutor = params.sshConnectionSettings?.let { SshExecutor(execService, it, pluginScope, lastFocusedWindow()) }
    // With no SSH settings, sshExecutor is null and the local docker executor is used.
    val executor = sshExecutor?.asDockerExecutor() ?: getDockerExecutor(execService)
    // use closes the client once the network is joined; the triple gives the container name, the
    // network name and the container's IP on that network.
    val (name, networkId, hostIp) = fixedCreateDockerClient(execService, params.sshConnectionSettings).use { it.joinHelperNetwork(containerId) }

    // The launcher's remote path is the launcher directory plus the local launcher file name.
    val codeCache = resolveCodeCache()
    val launcher = ProtocolPath.of(codeCache.launcher())
    val remoteLauncherPath = FLEET_SUPERVISOR_LAUNCHER_DIR.resolveChild(launcher.name).joinToString()
    // getOrThrow aborts the whole setup on the first directory that cannot be created.
    for (dir in listOf(FLEET_SUPERVISOR_LAUNCHER_DIR, FLEET_SUPERVISOR_SHIP_DIR)) executor.mkdir(containerId, dir).getOrThrow()
    // The launcher is copied on its own; the uploads below leave it out by name.
    executor.sshAwareCopyToContainer(sshExecutor, FLEET_SUPERVISOR_LAUNCHER_DIR, containerId, launcher, remoteLauncherPath)
    // The rest of the code cache goes to the container's cache directory, where the launcher looks for it.
    val uploads = codeCache.paths.flatMap { it.path.toFile().listFiles()?.filter(File::isFile).orEmpty() }
      .filter { it.name != launcher.name }
      .associate { ProtocolPath.of(it.path) to FLEET_SUPERVISOR_INTERNAL_CACHE_DIR.resolveChild("code-cache").resolveChild(it.name) }
    // Only regular files found directly in each code cache path are uploaded, each one under the
    // code-cache directory of the container's internal cache.
    executor.sshAwareCopyUploadsToContainer(uploads, sshExecutor, containerId)

    // The shutdown action is recorded only after every upload succeeded, so a setup that fails
    // leaves no entry behind.
    return DockerShipsHost(shipDescriptor, hostIp, name, null, FLEET_SUPERVISOR_SHIP_DIR, remoteLauncherPath,
                           executor, sshExecutor, execService, networkId)
      .also { shutdownActions[it] = params.shutdownAction }
  }

  override suspend fun sessionEnded(host: ShipsHost<DockerSupervisorWorkspaceParams>) {
    // remove both reads and drops the entry; NONE, or a host of another type, leaves the container
    // running.
    if (shutdownActions.remove(host) == ShutdownAction.STOP && host is DockerShipsHost) {
      host.executor.killContainer(host.containerId).getOrThrow()
    }
  }
}

/** Puts the container on HELPER_NETWORK unless it already is on a user network; gives its name, that network and its address there. */
private suspend fun DockerClient.joinHelperNetwork(containerId: String): Triple<String, String, String> {
  // A local function, so every call inspects the container again and sees networks joined in the
  // meantime.
  suspend fun networks() = inspectContainerCmd(containerId).execOnIO().networkSettings.networks
  // User networks are all networks except bridge, host and none; a container on app-net and bridge
  // keeps app-net and joins nothing.
  val user = networks().filterKeys { it !in setOf("bridge", "host", "none") }
  if (user.isEmpty()) {
    // Docker's name filter also matches partial names, so the exact name is checked before the
    // network is created.
    if (listNetworksCmd().withNameFilter(HELPER_NETWORK).execOnIO().none { it.name == HELPER_NETWORK }) {
      createNetworkCmd().withName(HELPER_NETWORK).execOnIO()
    }
    // The network is named rather than given by id; the name resolves to the network found or
    // created above.
    connectToNetworkCmd().withContainerId(containerId).withNetworkId(HELPER_NETWORK).execOnIO()
  }
  // After the join, the first user network is either the one the container already had or
  // HELPER_NETWORK; first throws if none is present.
  val (network, settings) = networks().entries.first { it.key !in setOf("bridge", "host", "none") }
  // Docker reports container names with a leading slash, which is removed; checkNotNull fails when
  // the container has no IP on that network.
  return Triple(inspectContainerCmd(containerId).execOnIO().name.removePrefix("/"), network, checkNotNull(settings.ipAddress))
}
