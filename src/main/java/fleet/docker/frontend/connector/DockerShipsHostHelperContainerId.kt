/*
 * Starts a socat helper container on network networkId that relays TCP connections to launcherPort
 * on containerId, and returns its shortened id. Without SSH the helper's port is published
 * directly on localHost:localPort. With SSH, an `ssh -L` process forwards the local port to the
 * host port Docker assigned, and that process is stored in sshPortForwardingProcess.
 */
package fleet.docker.frontend.connector

import com.github.dockerjava.api.model.ExposedPort
import com.github.dockerjava.api.model.PortBinding
import com.github.dockerjava.api.model.Ports
import fleet.api.exec.ExecApiProcess
import fleet.common.SimpleProgressProvider
import fleet.docker.common.client.execOnIO
import fleet.docker.common.pullImage
import fleet.docker.frontend.utils.fixedCreateDockerClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import kotlin.jvm.internal.Ref

internal suspend fun DockerShipsHost.helperContainerId(
  scope: CoroutineScope,
  progress: SimpleProgressProvider,
  launcherPort: Int,
  localHost: String,
  localPort: Int,
  sshPortForwardingProcess: Ref.ObjectRef<ExecApiProcess?>,
): String {
  var helperContainerId: String
  fixedCreateDockerClient(execService, sshExecutor?.connectionSettings).use {
    it.pingCmd().execOnIO()
    val helperImageTag = "alpine/socat"
    pullImage(executor, helperImageTag).getOrThrow()
    val createContainerCmd = it.createContainerCmd(helperImageTag)
    val exposedContainerPort = ExposedPort(12345)
    // socat listens on 12345 and, with fork, handles each connection separately. For example,
    // containerId "abc" with launcherPort 8080 yields "TCP:abc:8080".
    createContainerCmd.withCmd("TCP-LISTEN:${exposedContainerPort.port},fork", "TCP:$containerId:$launcherPort")
    createContainerCmd.withStdinOpen(true)
    createContainerCmd.withExposedPorts(exposedContainerPort)
    createContainerCmd.hostConfig?.withNetworkMode(networkId)
    createContainerCmd.hostConfig?.withAutoRemove(true)
    // Without SSH the container port is bound straight to the requested local port
    val binding = Ports.Binding(localHost, localPort.takeIf { sshExecutor == null }?.toString())
    createContainerCmd.hostConfig?.withPortBindings(PortBinding(binding, exposedContainerPort))
    DockerSupervisor.log.warn { "Create helper container" }
    // Only the first 12 characters of the id are kept; this short id is used to start and to
    // remove the helper.
    helperContainerId = createContainerCmd.execOnIO().id.substring(0, 12)
    DockerSupervisor.log.warn { "Start helper container" }
    it.startContainerCmd(helperContainerId).execOnIO()
    val ssh = sshExecutor
    if (ssh == null) {
      sshPortForwardingProcess.element = null
      return helperContainerId
    }
    // With SSH, Docker chooses the host port, so it is read back here; this fails after 30
    // seconds. On a failure the started helper container is removed, as no caller gets its id.
    try {
      val exposedHostPort = withTimeout(30_000) {
        it.exposedHostPort(helperContainerId)
      }
      val forward = "$localPort:${localHost}:$exposedHostPort"
      DockerSupervisor.log.warn { "Start SSH port forwarding process $forward" }
      val process = ssh.ssh(listOf("-L", forward))
      sshPortForwardingProcess.element = process
    }
    catch (e: Throwable) {
      removeHelperContainer(sshPortForwardingProcess, helperContainerId)
      // Rethrowing lets the caller see the original failure, including the timeout's cancellation
      // exception.
      throw e
    }
  }
  return helperContainerId
}
