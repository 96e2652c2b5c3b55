/*
 * Database entity linking a Docker container to the visible TCP proxy entity for one of its ports.
 */
package fleet.docker.frontend.containers

import com.jetbrains.rhizomedb.CascadeDelete
import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.LegacyEntity
import fleet.docker.common.DockerContainer
import fleet.plugins.network.frontend.api.VisibleTcpProxyEntity

interface DockerTcpPortEntity : LegacyEntity {
  /**
   * Deleting the referenced container also deletes this entity.
   */
  @CascadeDeleteBy
  var dockerContainer: DockerContainer

  /**
   * Deleting this entity also deletes its proxy entity.
   */
  @CascadeDelete
  var proxyEntity: VisibleTcpProxyEntity
}
