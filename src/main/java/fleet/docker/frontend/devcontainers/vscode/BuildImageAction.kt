/*
 * Builds a Docker image for a dev container from a temporary Dockerfile and the project folder,
 * then returns the new image id. It pings the daemon first. Build output goes through a TTY sink
 * into an unbounded channel, and that channel feeds both a progress entity and the listener's
 * BuildingImage status. Build arguments come from the model first and then from the context.
 */
package fleet.docker.frontend.devcontainers.vscode

import com.github.dockerjava.api.DockerClient
import com.intellij.docker.agent.impl.DockerImageBuilder2
import com.intellij.docker.agent.progress.TtySink
import com.jetbrains.rhizomedb.singleton
import fleet.api.ProtocolPath
import fleet.common.SimpleProgressProvider
import fleet.docker.common.build.Dockerfile
import fleet.docker.common.client.execOnIO
import fleet.docker.common.progress.DockerBuildProgressService
import fleet.frontend.devcontainer.DevContainerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

internal class BuildImageAction(
  private val dockerClient: DockerClient,
  private val tempDockerfileName: ProtocolPath,
  private val buildContext: BuildContext,
  private val imageTag: String,
  private val listener: DevContainerService.Listener,
) {
  suspend operator fun invoke(scope: CoroutineScope, progress: SimpleProgressProvider): String {
    // Pinging first makes an unreachable daemon fail the call before the project is archived.
    dockerClient.pingCmd().execOnIO()

    val dockerfile = Dockerfile(
      tempDockerfileName.toNio().toFile(),
      buildContext.project.path.toNio().toFile()
    )
    // Unbounded, so trySend from the sink is not refused for lack of capacity.
    val msgUpdater = Channel<String>(Channel.UNLIMITED)
    val tty = TtySink.wrap { msg ->
      msgUpdater.trySend(msg)
    }
    singleton(DockerBuildProgressService::class).createBuildProgressEntity(msgUpdater, "Building image: $imageTag")

    val buildCommand = dockerClient.buildImageCmd(
      dockerfile.buildContextFolderArchive(tty).createInputStream(tty)
    )
    buildContext.model.build?.args?.entries?.forEach {
      buildCommand.withBuildArg(it.key, it.value)
    }
    // Build arguments from the context (key, value, key, value, ...) are applied after the model's.
    buildContext.buildArgs.chunked(2).forEach {
      val key = it.first()
      // Pairs are taken in twos, so an odd count leaves a lone key; ["A","1","B"] gives A=1 and
      // B="".
      val value = it.getOrNull(1) ?: ""
      buildCommand.withBuildArg(key, value)
    }

    buildCommand.withBaseDirectory(buildContext.project.path.toNio().toFile())
    buildCommand.withDockerfile(tempDockerfileName.toNio().toFile())
    buildCommand.withTags(setOf(imageTag))

    listener.onUpdate(DevContainerService.Status.BuildingImage(msgUpdater))
    val buildResult = DockerImageBuilder2(
      buildCommand,
      tty
    ).build()
    // A null image id becomes an IllegalStateException instead of a null result.
    return buildResult.imageId ?: error("Failed to build image")
  }
}
