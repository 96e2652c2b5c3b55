package fleet.docker.frontend.containers.fsview

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.docker.common.DockerContainer

/**
 * Generated Entity Implementation for the [ContainerFSViewTool] Entity
 *
 * @property entitySchema The [EntityFactory] instance that was used to create this [Entity].
 */
internal class ContainerFSViewToolGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: ContainerFSViewToolGeneratedSchema) : BaseEntity(eid, ContainerFSViewTool::class, initialized), ContainerFSViewTool {
  /**
   * Reads go through the attribute id held by the schema. The non-null cast throws if the
   * attribute holds no value.
   */
  override var container: DockerContainer
    get() = RTget(entitySchema.containerAttr) as DockerContainer
    set(value) = RTset(entitySchema.containerAttr, value)
}
