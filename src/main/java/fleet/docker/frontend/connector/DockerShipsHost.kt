/*
 * Launches a workspace inside an existing Docker container and connects a ship to it. The launch
 * request is built locally and uploaded to the remote cache path, and starting the workspace
 * yields a port. A helper container is then prepared to expose that port on a free local port,
 * possibly with an SSH forwarding process. Teardown runs in reverse order under NonCancellable:
 * first forwarding and the helper container, then the workspace. Failures are logged, reported
 * with a status and end by cancelling the launch scope.
 */
package fleet.docker.frontend.connector

import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.WorkspaceId
import fleet.api.exec.ExecApiProcess
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.ExecService
import fleet.common.withProgress
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.docker.common.DockerProcessExecutor
import fleet.docker.frontend.ssh.SshExecutor
import fleet.supervisor.api.LaunchShipScope
import fleet.supervisor.api.ShipsHost
import fleet.supervisor.api.util.connectToWorkspace
import fleet.util.NetUtils
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class DockerShipsHost(internal val shipDescriptor: ShipDescriptor,
                      internal val hostIp: String,
                      internal val containerId: String,
                      internal val pluginsConfig: ResolvedPluginsConfig?,
                      private val remoteCachePath: ProtocolPath,
                      internal val remoteLauncherPath: String,
                      internal val executor: DockerProcessExecutor,
                      internal val sshExecutor: SshExecutor?,
                      internal val execService: ExecService,
                      internal val networkId: String) : ShipsHost<DockerSupervisorWorkspaceParams> {
  override fun fsService(): Nothing? = null

  /**
   * Each call makes a new random workspace id, and no path is set.
   */
  override fun emptyWorkspaceParams(): DockerSupervisorWorkspaceParams =
    DockerSupervisorWorkspaceParams(WorkspaceId(UID.random()), emptyList(), null)

  override suspend fun shipParams(path: String): DockerSupervisorWorkspaceParams {
    // The given path is always read as a Linux path, whatever the local OS.
    return DockerSupervisorWorkspaceParams(WorkspaceId(UID.random()), emptyList(), ProtocolPath.of(path, Os.Linux))
  }

  override suspend fun LaunchShipScope.launchShip(
    windowId: Long?,
    shipId: ShipId,
    params: DockerSupervisorWorkspaceParams,
    cc: suspend CoroutineScope.(ShipHandle) -> Unit,
  ) {
    coroutineScope {
      // For example, ("Errors", ["a", "b"]) gives "Errors:\n  a\n  b\n", while a null or empty
      // list gives "", so empty sections drop out of the message.
      fun formatList(prefix: String, l: List<String>?): String {
        return if (l.isNullOrEmpty())
          ""
        else
          "${prefix}:\n" + l.joinToString("\n" + "  ", prefix = "  ") + "\n"
      }

      try {
        val launchRequest: ProtocolPath = withProgress("Preparing launch ship request file") {
          prepareLaunchShipRequest(params)
        }

        // The remote request keeps the local file's name but is placed under the remote cache
        // directory.
        val remoteLaunchRequest = remoteCachePath.resolveChild(launchRequest.name).joinToString()

        withProgress("Uploading launch request to the container") {
          uploadLaunchRequest(launchRequest, remoteLaunchRequest, it)
        }

        // The port returned here is the one the helper container exposes for the connection.
        val port = withProgress("Launching workspace") {
          launchWorkspace(remoteLaunchRequest)
        }

        try {
          val hostAddress = NetUtils.localHost()
          val portOnHost = NetUtils.findAvailableSocketPort()
          // Set while the helper container is prepared, stopped together with it afterwards
          var sshPortForwardingProcess: ExecApiProcess? = null
          val helperContainerId: String = withProgress("Preparing helper container") {
            // The callback records the forwarding process so the finally block below can stop it;
            // if preparation fails before the callback runs, the value stays null.
            prepareHelperContainer(this, it, port, hostAddress, portOnHost) { sshPortForwardingProcess = it }
          }

          DockerSupervisor.log.warn { "Helper container created: $helperContainerId" }
          try {
            DockerSupervisor.log.warn { "Connect to workspace" }
            connectToWorkspace(
              hostAddress,
              portOnHost,
              shipId,
              shipDescriptor,
              windowId,
              params.workspaceId,
              true,
              connectedWorkspace(params, cc)
            )
          }
          finally {
            // NonCancellable lets cleanup suspend and finish even when the scope is already
            // cancelled, for example when connecting was cancelled.
            withContext(NonCancellable) {
              stopSshForwarding(sshPortForwardingProcess, helperContainerId)
            }
          }
        }
        finally {
          withContext(NonCancellable) {
            // This runs after the helper-side cleanup because the helper finally block is nested
            // inside this one.
            stopWorkspace(params)
          }
        }
      }
      catch (ex: LaunchException) {
        // By the time a LaunchException is handled here, every cleanup block already entered has
        // finished.
        val errmessage = ex.error + "\n" +
                         formatList("Errors", ex.processErrors) +
                         formatList("Stdout", ex.stdout) +
                         formatList("Stderr", ex.stderr)
        DockerSupervisor.log.error { errmessage }
        createErrorNotification(errmessage)
        // The first argument records whether an SSH executor was configured.
        reportDockerOpened(sshExecutor != null, DockerSupervisorReports.DockerSupervisorStatus.LAUNCHER_ERROR)
        // Cancelling the enclosing coroutineScope makes launchShip end with cancellation rather
        // than return normally.
        cancel()
      }
      catch (x: CancellationException) {
        // Cancellation is rethrown so the Throwable branch below does not report it as an unknown
        // error.
        throw x
      }
      catch (ex: Throwable) {
        DockerSupervisor.log.error(ex)
        reportDockerOpened(sshExecutor != null, DockerSupervisorReports.DockerSupervisorStatus.UNKNOWN_ERROR)
        cancel()
      }
    }
  }
}
