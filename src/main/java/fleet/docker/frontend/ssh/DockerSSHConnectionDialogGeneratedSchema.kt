/*
 * Holds the attribute ids found at registration and creates DockerSSHConnectionDialog entities
 * that carry this schema, through which each entity reaches those ids.
 */
package fleet.docker.frontend.ssh

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class DockerSSHConnectionDialogGeneratedSchema(
  val focusCounterAttr: Long,
  val defaultActionAttr: Long,
  val parentAttr: Long,
  val closeOnAttr: Long,
  val focusPolicyAttr: Long,
  val promiseAttr: Long,
  val useCounterAttr: Long,
) : EntityFactory {
  /**
   * Every entity, whether newly created or already initialized, gets the same shared schema
   * instance.
   */
  override fun create(eid: Int, initialized: Boolean): Entity {
    return DockerSSHConnectionDialogGeneratedImpl(eid, initialized, this)
  }
}
