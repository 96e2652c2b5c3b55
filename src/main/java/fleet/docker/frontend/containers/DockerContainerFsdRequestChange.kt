/*
 * Flags a container as having requested FSD, as a change applied within a database change scope.
 */
package fleet.docker.frontend.containers

import com.jetbrains.rhizomedb.ChangeScope
import fleet.docker.common.DockerContainer

internal class DockerContainerFsdRequestChange(private val container: DockerContainer) {
  operator fun invoke(scope: ChangeScope) {
    // Repeated calls leave the flag true.
    container.fsdRequested = true
  }
}
