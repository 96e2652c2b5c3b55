/*
 * Implements DockerTcpPortEntity on the database runtime, storing both references under attributes
 * taken from the schema passed in.
 */
package fleet.docker.frontend.containers

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.docker.common.DockerContainer
import fleet.plugins.network.frontend.api.VisibleTcpProxyEntity

/**
 * eid identifies this entity, and every read and write goes through RTget or RTset with an
 * attribute handle from entitySchema.
 */
class DockerTcpPortEntityGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: DockerTcpPortEntityGeneratedSchema) : BaseEntity(eid, DockerTcpPortEntity::class, initialized), DockerTcpPortEntity {
  /**
   * The getter casts the raw attribute value, so a stored value of another type throws
   * ClassCastException on read.
   */
  override var dockerContainer: DockerContainer
    get() = RTget(this, entitySchema.dockerContainerAttr) as DockerContainer
    set(container) {
      RTset(this, entitySchema.dockerContainerAttr, container)
    }

  /**
   * Same pattern as dockerContainer, keyed by proxyEntityAttr.
   */
  override var proxyEntity: VisibleTcpProxyEntity
    get() = RTget(this, entitySchema.proxyEntityAttr) as VisibleTcpProxyEntity
    set(entity) {
      RTset(this, entitySchema.proxyEntityAttr, entity)
    }

}
