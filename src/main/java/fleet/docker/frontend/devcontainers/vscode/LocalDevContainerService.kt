/*
 * Manages dev containers on one host by running docker commands through that host's exec service.
 * Listing, deleting and starting by id call docker helpers directly, obtaining the executor first
 * and turning RPC outcomes into Kotlin Result values. Starting from an image name, building an
 * image and launching a workspace follow a different path: they parse the devcontainer JSON into a
 * model, build a context from it and hand the work to that context. In those paths, catching turns
 * any thrown error into a failure Result.
 */
package fleet.docker.frontend.devcontainers.vscode

import fleet.api.HostId
import fleet.api.RpcResult
import fleet.common.ExecService
import fleet.common.fs.service
import fleet.dock.api.ShipHandle
import fleet.docker.common.DockerProcessExecutor
import fleet.docker.common.dockerExecutor
import fleet.docker.common.dockerRawContainersList
import fleet.frontend.devcontainer.DevContainerContext
import fleet.frontend.devcontainer.DevContainerId
import fleet.frontend.devcontainer.DevContainerService
import fleet.kernel.plugins.PluginScope
import fleet.kernel.waitForNotNullWithTimeout
import fleet.util.async.catching
import kotlinx.coroutines.Deferred

internal class LocalDevContainerService(val hostId: HostId) : DevContainerService {

  // Waits until the host exposes an exec service that can run docker commands.
  private suspend fun dockerExecutor(): DockerProcessExecutor {
    // Retries the lookup until it yields a non-null executor, bounded by the helper's timeout.
    return waitForNotNullWithTimeout {
      service<ExecService>(hostId)?.dockerExecutor
    }
  }

  /**
   * The failure's error is reduced to its string form inside an IllegalStateException, so callers
   * see only the message and not the original error type.
   */
  private fun <R> RpcResult<R, *>.asResult(): Result<R> =
    when (this) {
      is RpcResult.Failure -> Result.failure(IllegalStateException(this.error.toString()))
      is RpcResult.Success -> Result.success(this.value)
    }

  /**
   * The executor is resolved before the body runs, so every docker call first waits for the exec
   * service.
   */
  private suspend fun <R> withDocker(body: suspend (DockerProcessExecutor) -> Result<R>): Result<R> {
    return body(dockerExecutor())
  }

  override suspend fun listContainers(pluginScope: PluginScope): Result<List<DevContainerService.Container>> {
    return withDocker { dockerExecutor ->
      val containers: RpcResult<List<DevContainerService.Container>, *> =
        when (val rawContainers = dockerRawContainersList(dockerExecutor)) {
          is RpcResult.Failure -> RpcResult.failure(rawContainers.error)
          is RpcResult.Success -> RpcResult.success(
            rawContainers.value.map { DevContainerService.Container(it.names.removePrefix("/"), it.id) }
          )
        }
      containers.asResult()
    }
  }

  override suspend fun deleteContainer(pluginScope: PluginScope, id: DevContainerId): Result<Unit> {
    return withDocker { dockerExecutor ->
      fleet.docker.common.removeContainer(dockerExecutor, id.value).asResult()
    }
  }

  override suspend fun startContainer(
    params: DevContainerContext,
    id: DevContainerId,
    waitFoResult: Boolean,
    listener: DevContainerService.Listener,
  ): Result<String> {
    return when (id) {
      is DevContainerId.Id -> {
        // This requireNotNull sits outside catching, so a null id is thrown rather than returned
        // as a failure Result.
        val containerId = requireNotNull(id.id)
        val started = fleet.docker.common.startContainer(dockerExecutor(), containerId)
        // A failed start is returned as is. Without waiting, the container id is returned right after
        // the start call; otherwise the attach result is returned.
        if (started is RpcResult.Failure) {
          // Mapping a failure keeps its error, and containerId only sets the success type to
          // String.
          started.asResult().map { containerId }
        }
        else if (!waitFoResult) {
          RpcResult.success(containerId).asResult()
        }
        else {
          // Looks up the executor again, so this waits on the exec service a second time.
          fleet.docker.common.attachToContainer(dockerExecutor(), containerId).asResult()
        }
      }
      is DevContainerId.ImageName -> catching {
        // getOrThrow rethrows a parse error, which the enclosing catching turns into a failure
        // Result.
        val devContainerEnvironmentModel = readModel(params.devcontainerJson).getOrThrow()
        val context = params.createContext(params.projectDir, null, false, devContainerEnvironmentModel)
        context.runContainer(listener, id.value)
      }
    }
  }

  override suspend fun buildImage(
    params: DevContainerContext,
    imageTag: String,
    listener: DevContainerService.Listener,
  ): Result<String> {
    return catching {
      val devContainerEnvironmentModel = readModel(params.devcontainerJson).getOrThrow()
      val context = params.createContext(params.projectDir, null, false, devContainerEnvironmentModel)
      context.buildImage(imageTag, listener)
    }
  }

  override suspend fun launchWorkspace(
    params: DevContainerContext,
    id: DevContainerId.Id,
    listener: DevContainerService.Listener,
  ): Result<Deferred<ShipHandle>> {
    return catching {
      val devContainerEnvironmentModel = readModel(params.devcontainerJson).getOrThrow()
      val context = params.createContext(params.projectDir, null, false, devContainerEnvironmentModel)
      // Unlike in startContainer, a null id here is thrown inside catching and so becomes a
      // failure Result.
      val containerId = requireNotNull(id.id)
      context.launchFleet(containerId, listener)
    }
  }
}
