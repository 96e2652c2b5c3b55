/*
 * Helpers behind the container rows of the Docker tool. They map a container status to its marker,
 * open a following log stream in a run view, and start or unpause a container under a progress
 * entry that names it. The rest are adapters that invoke change, saga and handler objects with the
 * caller's receiver scope.
 */
package fleet.docker.frontend.containers

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.RpcResult
import fleet.api.mapError
import fleet.common.ExecService
import fleet.common.run.api.RunNodeEntity
import fleet.common.withProgress
import fleet.compose.theme.components.ItemCellColors
import fleet.dock.api.ShipHandle
import fleet.docker.common.DockerContainer
import fleet.docker.common.DockerContainerStatus
import fleet.docker.common.DockerEngine
import fleet.docker.common.getDockerExecutor
import fleet.docker.common.startContainer
import fleet.docker.common.unpauseContainer
import fleet.docker.frontend.utils.asDockerError
import fleet.docker.frontend.utils.runDockerProcess
import fleet.docker.protocol.DockerError
import fleet.frontend.icons.IconKeys
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import noria.model.ThemeKey
import noria.ui.events.HandlerScope
import noria.windowManagement.api.WindowManager

/** The status marker of a container row: text, tooltip, colour (ARGB) and icon. */
internal class DockerContainerStatusInfo(val text: String, val tooltip: String, val icon: ThemeKey<String>, private val argb: Int) {
  /** The status colour; a selected row keeps it, so the marker stays readable on the row fill. */
  fun getUiColor(colors: ItemCellColors): Int = argb
}

/**
 * PAUSED and STOPPED get their own markers; every other status shows the running marker, with its
 * constant name as tooltip, so a constant named RUNNING would read Running.
 */
internal val DockerContainerStatus.info: DockerContainerStatusInfo
  get() = when (this) {
    // 0xFFE0A000 exceeds Int.MAX_VALUE, so toInt wraps it to a negative Int that keeps the ARGB
    // bits, with alpha 0xFF (opaque).
    DockerContainerStatus.PAUSED -> DockerContainerStatusInfo("‖", "Paused", IconKeys.pause, 0xFFE0A000.toInt())
    DockerContainerStatus.STOPPED -> DockerContainerStatusInfo("○", "Stopped", IconKeys.stop, 0xFF8C8C8C.toInt())
    else -> DockerContainerStatusInfo("●", name.lowercase().replaceFirstChar { it.uppercase() }, IconKeys.run, 0xFF3FAE49.toInt())
  }

/** Runs `docker logs -f` for the container in a run view. */
internal suspend fun DockerContainer.showLogs(execService: ExecService): RpcResult<RunNodeEntity, DockerError> =
  runDockerProcess("Logs: $name", execService, args = listOf("logs", "-f", id)).mapError { it.asDockerError() }

/**
 * Unpauses through the engine's executor; the result, failure included, comes back unchanged from
 * actionWithProgressStatus.
 */
internal suspend fun DockerContainer.unpause(engine: DockerEngine): RpcResult<*, DockerError> =
  actionWithProgressStatus { engine.getDockerExecutor().unpauseContainer(id) }

/**
 * Starts the container through the top-level startContainer with the engine's executor, under the
 * same progress entry.
 */
internal suspend fun DockerContainer.start(engine: DockerEngine): RpcResult<*, DockerError> =
  actionWithProgressStatus { startContainer(engine.getDockerExecutor(), id) }

/** Runs [block] while a progress entry names the container, and returns its result. */
internal suspend fun <T> DockerContainer.actionWithProgressStatus(block: suspend () -> RpcResult<T, DockerError>): RpcResult<T, DockerError> =
  withProgress(message = "Docker: $name") { block() }

/**
 * The ChangeScope receiver means this only runs inside a change transaction, which the request
 * object is applied to.
 */
internal fun ChangeScope.rightClickFsChange(container: DockerContainer) = DockerContainerFsdRequestChange(container)(this)

/**
 * The deferred ship handle is produced in this coroutine scope, so cancelling the scope also
 * cancels the injection.
 */
internal suspend fun CoroutineScope.injectFleetSaga(container: DockerContainer): Deferred<ShipHandle> =
  with(AddInjectFleetIntoContainerLambda(container)) { invoke() }

/**
 * Builds the port-link handler for one exposed port and runs it in this handler scope.
 */
internal fun HandlerScope.portLinkAction(pluginScope: PluginScope, container: DockerContainer, engine: DockerEngine,
                                         exposedPort: Int, windowManager: WindowManager) =
  DockerContainerPortLinkHandler(pluginScope, container, engine, exposedPort, windowManager)(this)
