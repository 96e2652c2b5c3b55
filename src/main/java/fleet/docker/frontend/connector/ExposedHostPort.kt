package fleet.docker.frontend.connector

import com.github.dockerjava.api.DockerClient

private suspend fun exposedHostPort(client: DockerClient, id: String): String {
  // Only the host port spec of the first exposed port is returned.
  client.waitForFirstExposedPort(id).let {
    return it.hostPortSpec
  }
}
