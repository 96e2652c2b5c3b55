/*
 * Serializable value that identifies a container by its UID, using UID.Serializer.
 */
package fleet.docker.frontend.containers.fsview

import fleet.util.UID

import kotlinx.serialization.Serializable

@Serializable
data class ContainerFsViewLocation(
  @Serializable(with = UID.Serializer::class)
  val containerUid: UID,
)
