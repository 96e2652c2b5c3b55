package fleet.docker.frontend.containers

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.impl.lookupImpl
import fleet.common.NetworkService
import fleet.docker.common.DockerContainer
import fleet.docker.common.isRunning
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.kernel.saga
import fleet.plugins.network.frontend.api.visiblyForwardPort

/**
 * Returns a port on localhost that forwards traffic to the specified port in the container.
 *
 * If a port forwarding already exists for the specified port, it will be reused.
 * Otherwise, a new port forwarding will be set up.
 *
 * The port forwarding will be automatically removed once the container is no longer running.
 *
 * @param port the port in the container to forward
 * @return the port on localhost that forwards traffic to the specified port in the container.
 */
internal suspend fun DockerContainer.getOrSetupForwardedPort(networkService: NetworkService, port: Int, pluginScope: PluginScope): Int {
  getExistingForwarding(port)?.let { existingPort ->
    return existingPort
  }

  val newProxyEntity = networkService.visiblyForwardPort(pluginScope, port, null)

  // Once the container stops running, the proxy is deleted.
  pluginScope.saga(this) {
    collect(query { isRunning }) { isRunning ->
      if (!isRunning) {
        change { delete(newProxyEntity) }
      }
    }
  }

  return change {
    // Re-checked inside the transaction because another caller may have forwarded this port while
    // visiblyForwardPort suspended; that forwarding wins and the new proxy is dropped, keeping one
    // per container port.
    getExistingForwarding(port)?.also {
      delete(newProxyEntity)
    } ?: run {
      new(DockerTcpPortEntity::class) {
        dockerContainer = this@getOrSetupForwardedPort
        proxyEntity = newProxyEntity
      }

      newProxyEntity.toPort
    }
  }
}

private fun DockerContainer.getExistingForwarding(port: Int): Int? {
  // Matches the container port against fromPort and returns toPort, the localhost side.
  return lookupImpl(DbContext.threadBound.impl, DockerTcpPortEntity::dockerContainer, this, DockerTcpPortEntity::class)
    .firstOrNull { it.proxyEntity.fromPort == port }?.proxyEntity?.toPort
}
