package fleet.docker.frontend

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.RpcResult
import fleet.common.ExecService
import fleet.common.topology.Filesystem
import fleet.common.topology.servingHostId
import fleet.docker.protocol.DockerError
import fleet.frontend.notifications.createErrorNotification
import fleet.frontend.notifications.createInfoNotification
import fleet.kernel.change

/**
 * The user entity of the Docker tool view: the engine's exec service, the last worker error and the
 * state the view shows.
 */
interface DockerViewEntity : LegacyEntity {
  var error: DockerError?
  var checkState: CheckState

  @CascadeDeleteBy
  var execApi: ExecService
}

sealed interface CheckState {
  data object AllInPlace : CheckState
  data object Checking : CheckState
  data object NoSocket : CheckState
  data class DaemonExecutableNotFound(val text: String) : CheckState
  data class DaemonNotRunning(val text: String, val actionText: String, val action: suspend () -> Unit) : CheckState
}

/** Posts an error notification for a failed result; a success posts nothing. */
suspend fun notifyAboutError(result: RpcResult<*, DockerError>) {
  if (result is RpcResult.Failure) {
    change { createErrorNotification(result.error.message, "Docker") }
  }
}

suspend fun notifyAboutSuccess(title: String, message: String) {
  change { createInfoNotification(message, title) }
}

/** The file system of a host that has an exec service to run docker on; throws if there is none. */
fun findRandomHostForDockerOrThrow(): Filesystem =
  byEntityType(ExecService::class).firstNotNullOfOrNull { Filesystem.lookup(it.servingHostId) }
    ?: error("No host to run Docker on")
