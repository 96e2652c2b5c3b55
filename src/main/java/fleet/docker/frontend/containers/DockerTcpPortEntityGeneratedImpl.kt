package fleet.docker.frontend.containers

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.docker.common.DockerContainer
import fleet.plugins.network.frontend.api.VisibleTcpProxyEntity

/**
 * Attribute values live in the database under eid. Accessors go through the schema's attribute
 * handles.
 */
class DockerTcpPortEntityGeneratedImpl(eid: Int, initialized: Boolean, entitySchema: DockerTcpPortEntityGeneratedSchema) : BaseEntity(eid, DockerTcpPortEntity::class, initialized), DockerTcpPortEntity {
  val entitySchema: DockerTcpPortEntityGeneratedSchema
  init {
    // The schema must be set before any accessor runs.
    this.entitySchema = entitySchema
  }
  override var dockerContainer: DockerContainer
    get() = RTget(this as Entity, entitySchema.dockerContainerAttr) as DockerContainer
    set(container) {
      // The value is stored through the container attribute handle, not in a field.
      RTset(this as Entity, entitySchema.dockerContainerAttr, container)
    }

  override var proxyEntity: VisibleTcpProxyEntity
    get() = RTget(this as Entity, entitySchema.proxyEntityAttr) as VisibleTcpProxyEntity
    set(entity) {
      RTset(this as Entity, entitySchema.proxyEntityAttr, entity)
    }

}
