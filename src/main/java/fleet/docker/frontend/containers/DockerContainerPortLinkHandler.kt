/*
 * Opens a browser URL for a container's exposed port when its link is clicked, with the work run
 * inside a saga for the container. It first finds the FSD service on the engine's exec host, then
 * picks the host port. For a local workspace that is the exposed port itself; otherwise it is a
 * forwarded port obtained through the network service on the FSD's host.
 */
package fleet.docker.frontend.containers

import fleet.common.FsService
import fleet.common.NetworkService
import fleet.common.topology.service
import fleet.docker.common.DockerContainer
import fleet.docker.common.DockerEngine
import fleet.frontend.currentWorkspaceIsLocal
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import noria.ui.events.HandlerScope
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.openUrl

internal class DockerContainerPortLinkHandler(
  private val pluginScope: PluginScope,
  private val container: DockerContainer,
  private val engine: DockerEngine,
  private val exposedPort: Int,
  private val windowManager: WindowManager
) {

  operator fun invoke(handlerScope: HandlerScope) {
    pluginScope.saga(container) {
      // Throws IllegalStateException if the engine's serving host has no FsService.
      val fsService = checkNotNull(engine.execService.servingHost.service(FsService::class)) {
        "Docker engine $engine runned not next to FSD"
      }

      // Remote workspaces reach the container port through a forwarded port
      val hostPort = if (currentWorkspaceIsLocal()) {
        exposedPort
      } else {
        // The network service is looked up on the FSD's own host, and a missing one throws.
        val networkService = checkNotNull(fsService.servingHost.service(NetworkService::class)) {
          "Cannot find network service for the fsd ${fsService.uid}"
        }
        // The port returned here, not the exposed port, goes into the URL, so container port 8080
        // may open under a different local port.
        container.getOrSetupForwardedPort(networkService, exposedPort, pluginScope)
      }
      // Both branches yield a port reached on this machine, so the URL always targets loopback.
      windowManager.openUrl("http://127.0.0.1:$hostPort")
    }
  }

}
