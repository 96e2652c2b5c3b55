package fleet.docker.frontend.progress

import fleet.util.UID
import kotlinx.serialization.Serializable

/** The location of a build progress tab: the id of its DockerEntityWithOutput. */
@Serializable
data class DockerProgressLocation(
  @Serializable(with = UID.Serializer::class)
  val dockerProgressId: UID,
)
