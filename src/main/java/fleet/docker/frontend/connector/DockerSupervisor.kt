/*
 * Launches and manages Fleet workspaces inside a Docker container, optionally reached through an
 * SSH host. The request-side launchWorkspace packs the container id, host settings and workspace
 * parameters into serialized values and hands them to launchSupervisedShip under
 * DockerSupervisorKey, which registerConnector ties to a DockerShipHostSupervisor. Files reach the
 * container from a fixed /tmp tree: with SSH they are first copied to the remote host and then
 * into the container, otherwise straight from the local path. The launcher binary is made
 * executable and started inside the container, its stdout is parsed for a port, and it is later
 * stopped with the same path and workspace id.
 */
package fleet.docker.frontend.connector

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.command.InspectContainerResponse
import com.github.dockerjava.api.model.Ports
import fleet.api.ExitStatus
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.WorkspaceId
import fleet.api.lines
import fleet.codecache.CodeCache
import fleet.codecache.CodeCachePath
import fleet.common.SimpleProgressProvider
import fleet.dock.api.DockPaths
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipScope
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.SupervisorShipArgs
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.connectors.launchSupervisedShip
import fleet.docker.common.DockerProcessExecutor
import fleet.docker.common.await
import fleet.docker.common.copyFileToContainer
import fleet.docker.common.exec
import fleet.docker.common.execSh
import fleet.docker.common.mkdir
import fleet.docker.common.client.execOnIO
import fleet.docker.frontend.ssh.SshExecutor
import fleet.docker.frontend.ssh.ls
import fleet.docker.frontend.ssh.mkdir
import fleet.docker.frontend.utils.await
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.net.HttpClientApi
import fleet.supervisor.api.SupervisorKey
import fleet.supervisor.api.shipHostSupervisor
import fleet.supervisor.api.util.getLauncherStartArguments
import fleet.supervisor.api.util.getLauncherStopArguments
import fleet.supervisor.api.util.processLauncherOutput
import fleet.util.UID
import fleet.util.openmap.SerializedValue
import io.ktor.client.HttpClient
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.builtins.serializer

/**
 * Root of every supervisor path below; paths are built as Linux paths because they are used inside
 * the container.
 */
@Suppress("UnstableApiUsage")
private val FLEET_SUPERVISOR_DIR = ProtocolPath.of("/tmp/fleet-docker-supervisor", Os.Linux)

internal val FLEET_SUPERVISOR_LAUNCHER_DIR = FLEET_SUPERVISOR_DIR.resolveChild("launcher")

internal val FLEET_SUPERVISOR_SHIP_DIR = FLEET_SUPERVISOR_DIR.resolveChild("ship")

// Directory for the uploaded files
@Suppress("MemberVisibilityCanBePrivate")
val FLEET_SUPERVISOR_UPLOADS_DIR = FLEET_SUPERVISOR_DIR.resolveChild("uploads")

// Temporary location for the cache within the container
@Suppress("MemberVisibilityCanBePrivate")
val FLEET_SUPERVISOR_INTERNAL_XDG_CACHE_DIR = ProtocolPath.of("/tmp/DockerSupervisor", Os.Linux)
/**
 * Resolves to /tmp/DockerSupervisor/JetBrains/Fleet, a cache tree kept apart from the supervisor's
 * own /tmp directory.
 */
val FLEET_SUPERVISOR_INTERNAL_CACHE_DIR = FLEET_SUPERVISOR_INTERNAL_XDG_CACHE_DIR.resolveChild("JetBrains/Fleet")

fun ContributionScope.registerConnector(pluginScope: PluginScope) {
  shipHostSupervisor(DockerShipHostSupervisor(pluginScope))
}

/**
 * launchWorkspace passes this key's string as hostKey, so the supervised launch and the supervisor
 * have to agree on this exact value.
 */
val DockerSupervisorKey: SupervisorKey = SupervisorKey("fleet.docker.supervisor")

/**
 * A request without a workspaceId gets a fresh random id, so each such launch starts a distinct
 * workspace. The container id travels as the session parameter, while the shutdown action and SSH
 * settings travel as host parameters.
 */
suspend fun OpenDockerContainerRequest.launchWorkspace(shipScope: ShipScope): Deferred<ShipHandle> {
  val defaultShipDescriptor = getDefaultShipDescriptor(coroutineContext)

  return shipScope.launchSupervisedShip(
    dockSessionName = "fleet.docker",
    hostKey = DockerSupervisorKey.key,
    shipDescriptor = defaultShipDescriptor,
    hostSessionParams = SerializedValue.fromDeserializedValue(containerId, String.serializer()),
    hostParams = SerializedValue.fromDeserializedValue(DockerSupervisorHostParams(shutdownAction, sshConnectionSettings),
                                                       DockerSupervisorHostParams.serializer()),
    shipArgs = SupervisorShipArgs.Params(SerializedValue.fromDeserializedValue(
      DockerSupervisorWorkspaceParams(workspaceId = workspaceId ?: WorkspaceId(UID.random()),
                                      forwardedPorts = forwardedPorts,
                                      projectDir = projectDir),
      DockerSupervisorWorkspaceParams.serializer()))
  )
}

/**
 * Flattens the bindings of every exposed port into one list, in the map's entry order.
 */
private fun InspectContainerResponse.getPortBindings(): List<Ports.Binding> {
  return networkSettings.ports.bindings.entries.flatMap { e -> e.value.toList() }
}

/**
 * Polls container inspection until some binding has a non-empty host port spec, sleeping 200 ms
 * after each retry. There is no timeout, so it returns only once a port is bound, or stops when
 * the coroutine is cancelled.
 */
internal suspend fun DockerClient.waitForFirstExposedPort(containerId: String): Ports.Binding {
  var port = inspectContainerCmd(containerId).execOnIO()
    .getPortBindings().firstOrNull { it.hostPortSpec.isNotEmpty() }

  while (port == null) {
    port = inspectContainerCmd(containerId).execOnIO()
      .getPortBindings().firstOrNull { it.hostPortSpec.isNotEmpty() }

    delay(200)
  }

  return port
}

/**
 * uploads maps each local source to its target path in the container. Only targets that do not yet
 * exist there are copied, and the copied files are then handed to the container's default user in
 * one chown.
 */
internal suspend fun DockerProcessExecutor.sshAwareCopyUploadsToContainer(uploads: Map<ProtocolPath, ProtocolPath>,
                                                                          sshExecutor: SshExecutor?,
                                                                          containerId: String,
                                                                          progressProvider: SimpleProgressProvider? = null) {
  // With SSH, files are first put into FLEET_SUPERVISOR_UPLOADS_DIR on the remote host
  // and then copied from there into the container
  val remoteUploadFiles = if (uploads.isNotEmpty() && sshExecutor != null) {
    // The uploads folder is created first and then listed once; the resulting name set lets the
    // loop skip mkdir for per-parent folders that already exist.
    sshExecutor.mkdir(FLEET_SUPERVISOR_UPLOADS_DIR).await()
    sshExecutor.ls(FLEET_SUPERVISOR_UPLOADS_DIR).toSet()
  } else emptySet()

  // Resolves the container's default user up front for the final chown; a failure here aborts
  // before any file is copied.
  val user =
    when (val result = execSh(containerId, "whoami").toResult { it.trim() }) {
      is RpcResult.Success -> result.value
      is RpcResult.Failure -> error(result.error.toString())
    }

  val filesToChown = mutableListOf<String>()

  for ((from, to) in uploads.entries) {
    // A target with no parent, such as the root, throws here.
    val toParent = requireNotNull(to.parent())

    val remoteFrom =
      if (sshExecutor != null) {
        val remote = FLEET_SUPERVISOR_UPLOADS_DIR.resolveChild(toParent.name).resolveChild(to.name)
        // The folder, named after the target's parent directory, is made only when the host does
        // not have it yet; the file is always copied, over any copy an earlier session left there.
        // Targets whose parents share a name also share one remote folder.
        if (!remoteUploadFiles.contains(toParent.name)) {
          sshExecutor.mkdir(FLEET_SUPERVISOR_UPLOADS_DIR.resolveChild(toParent.name)).await()
        }
        sshExecutor.copyFile(from, remote).await()
        remote
      }
      else from

    progressProvider?.update {
      it.copy(message = remoteFrom.name)
    }

    // An ls exit code of 0 means the target already exists, and it is left untouched. With SSH,
    // the file has already been staged on the remote host by this point either way.
    val exitStatus = exec(containerId, "ls", to.joinToString()).exitStatus.await()
    if (exitStatus != ExitStatus.ExitCode(0)) {
      // The parent directory is created first so that the copy has a destination directory.
      mkdir(containerId, toParent)
      when (val result = copyFileToContainer(containerId, remoteFrom, to.joinToString())) {
        is RpcResult.Failure -> error(result.error.toString())
        is RpcResult.Success -> result.value
      }

      // Only files copied in this call are collected, so pre-existing targets keep their owner.
      filesToChown.add(to.joinToString())
    }
  }

  if (filesToChown.isNotEmpty()) {
    // Runs as root and gives every copied file to the user found by whoami, in a single command.
    when (val result = execSh(containerId, "chown", user, *filesToChown.toTypedArray(), user = "root").await()) {
      is RpcResult.Failure -> error(result.error.toString())
      is RpcResult.Success -> result.value
    }
  }
}

/**
 * Copies one file with no existence check and no chown. With SSH, the file is staged in dirOnSsh
 * under its own name, replacing any earlier copy, before it goes into the container.
 */
internal suspend fun DockerProcessExecutor.sshAwareCopyToContainer(sshExecutor: SshExecutor?,
                                                                   dirOnSsh: ProtocolPath,
                                                                   containerId: String,
                                                                   from: ProtocolPath,
                                                                   to: String,
                                                                   progressProvider: SimpleProgressProvider? = null) {

  progressProvider?.update {
    it.copy(message = from.name)
  }

  val remoteFrom =
    if (sshExecutor != null) {
      val remote = dirOnSsh.resolveChild(from.name)
      sshExecutor.mkdir(dirOnSsh).await()
      sshExecutor.copyFile(from, remote).await()
      remote
    }
    else from

  when (val result = copyFileToContainer(containerId, remoteFrom, to)) {
    is RpcResult.Failure -> error(result.error.toString())
    is RpcResult.Success -> result.value
  }
}

/**
 * Builds a CodeCache from the dock paths in the coroutine context: the bundled path is
 * non-additional and the code cache path is additional, and either may be absent, giving zero to
 * two entries.
 */
internal suspend fun resolveCodeCache(): CodeCache {
  val dockPaths = currentCoroutineContext()[DockPaths]
  val codeCachePaths = listOfNotNull(
    dockPaths?.getPath(DockPathKeys.bundledCodeCachePath)?.let { CodeCachePath(it, isAdditional = false) },
    dockPaths?.getPath(DockPathKeys.codeCachePath)?.let { CodeCachePath(it, isAdditional = true) }
  )
  // Fails fast when the context has no HttpClientApi.
  val httpClientApi = checkNotNull(currentCoroutineContext()[HttpClientApi]) { "must have an HttpClientApi in coroutine context" }
  // Defers obtaining the HTTP client until CodeCache invokes this function.
  val httpClientFn: suspend () -> HttpClient = { httpClientApi.httpClient() }
  return CodeCache(httpClientFn, codeCachePaths)
}

/**
 * Returns the port reported by the launcher on stdout.
 */
internal suspend fun DockerProcessExecutor.launchWorkspace(
  launcherRemotePathString: String,
  launchShipRequestPath: String,
  containerId: String,
  fleetVersion: String,
): Int {
  val launcherStartArgs = getLauncherStartArguments(
    version = fleetVersion,
    shipRequestPath = launchShipRequestPath,
  )

  // The resulting command is the launcher path followed by its start arguments.
  val launcherLaunchCommand = (listOf(launcherRemotePathString) + launcherStartArgs).toTypedArray()

  // TODO: Use a
  //  ApiProcessExecutor::chmod
  //  ApiProcessExecutor::shellCmd
  //  APIs for this
  execSh(containerId,
         "chmod", "+x", launcherRemotePathString, "&&", *launcherLaunchCommand).use { launcherProcess ->
    val stdoutFlow = launcherProcess.stdout.consumeAsFlow().lines()
    // Reads the launcher's stdout line by line to extract the port, errors and output.
    val processInfo = processLauncherOutput(stdoutFlow)

    val port = processInfo.port
    // With no port, all stderr lines are collected for the exception; stderr is read only on this
    // path. The use block closes the process on both paths.
    if (port == null) {
      val errors = processInfo.errors
      val output = processInfo.output
      throw LaunchException("Could not launch process", errors, output, launcherProcess.stderr.consumeAsFlow().lines().toList())
    }
    return port
  }
}

/**
 * Builds the stop command from the launcher path and the workspace uid, so these must match the
 * values used at launch. A failed exec throws.
 */
internal suspend fun DockerProcessExecutor.stopWorkspace(launcherRemotePathString: String, workspaceId: WorkspaceId, containerId: String) {
  val stopLauncherCommand = (listOf(launcherRemotePathString) + getLauncherStopArguments(workspaceId.uid.id)).toTypedArray()
  when (val result = exec(containerId, *stopLauncherCommand).await()) {
    is RpcResult.Failure -> error(result.error.toString())
    is RpcResult.Success -> result.value
  }
}
