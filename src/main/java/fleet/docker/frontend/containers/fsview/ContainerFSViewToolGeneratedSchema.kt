package fleet.docker.frontend.containers.fsview

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

/**
 * Generated Entity Factory for the [ContainerFSViewTool] Entity
 *
 * @property containerAttr The generated attribute id for the [ContainerFSViewTool.container] attribute.
 */
internal class ContainerFSViewToolGeneratedSchema(val containerAttr: Long) : EntityFactory {
  /**
   * Every entity built here keeps this schema so its accessors can reach `containerAttr`.
   */
  override fun create(eid: Int, initialized: Boolean): Entity {
    return ContainerFSViewToolGeneratedImpl(eid, initialized, this)
  }
}
