/*
 * Waits for the container's first exposed port, returning its host spec.
 */
package fleet.docker.frontend.connector

import com.github.dockerjava.api.DockerClient

internal suspend fun DockerClient.exposedHostPort(id: String): String {
  waitForFirstExposedPort(id).let {
    return it.hostPortSpec
  }
}
