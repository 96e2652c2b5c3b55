package fleet.docker.common

import fleet.api.HostId
import fleet.common.ExecService
import fleet.common.settings.SettingsKey
import fleet.kernel.DurableEntity
import fleet.schema.common.ExecutablePathSchema
import kotlinx.serialization.builtins.serializer

/** An entity shown in the Docker tool under [name]; Copy copies the name. */
interface DockerEntityWithName {
  val name: String
}

/** One Docker engine, reached through [execService]; the docker worker keeps its sets current. */
interface DockerEngine : DurableEntity {
  var execService: ExecService
  var containers: Set<DockerContainer>
  var images: Set<DockerImage>
}

enum class DockerContainerStatus { RUNNING, PAUSED, STOPPED }

/** A container; its [uid] (from [DurableEntity]) is a stable key for views. */
interface DockerContainer : DurableEntity, DockerEntityWithName {
  /** The full (64 hex) container id. */
  var id: String
  /** The container name without the leading "/". */
  override var name: String
  var status: DockerContainerStatus
  /** Published host ports. */
  var ports: List<Int>
  /** Set by the UI to ask the worker for a file service of the container. */
  var fsdRequested: Boolean
  /** The host whose FsService shows the container's files, once the worker made it. */
  var fsdHostId: HostId?
}

val DockerContainer.isRunning: Boolean
  get() = status == DockerContainerStatus.RUNNING

interface DockerImage : DurableEntity, DockerEntityWithName {
  var id: String
  /** "repository:tag", or the id when the image has no tag. */
  override var name: String
}

object DockerSettingsKeys {
  /** Path or name of the docker client executable. */
  val dockerExecutable: SettingsKey<String> =
    SettingsKey("docker.dockerExecutable", "docker", String.serializer(), ExecutablePathSchema(), "Docker executable")
}
