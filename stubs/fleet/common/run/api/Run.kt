// Stand-in for the host's run tasks: a request entity that the host's runner turns into a run node.
package fleet.common.run.api

import com.jetbrains.rhizomedb.*
import fleet.api.*
import fleet.kernel.*
import fleet.protocol.run.*
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.*

enum class RunNodeStatus {
  RUNNING, SUCCEED, FAILED;
  val terminal: Boolean get() = this != RUNNING
}

interface RunNodeEntity : Entity {
  var status: RunNodeStatus
}

interface RunTaskRequestEntity : Entity {
  var requestor: Any?
  var runTask: RunTask
  var hidden: Boolean
  var runNodeEntity: RunNodeEntity?

  /** The run node once the runner has started the task, or an error if it does not within 30 s. */
  suspend fun await(): RpcResult<RunNodeEntity, IOError> =
    withTimeoutOrNull(30.seconds) { waitForNotNull { runNodeEntity } }?.let { RpcResult.success(it) }
      ?: RpcResult.failure(IOError("The task ${runTask.taskName} did not start"))
}
