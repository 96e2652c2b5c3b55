/*
 * Holds the two attribute ids resolved at registration and builds DockerTcpPortEntityGeneratedImpl
 * instances, passing itself along with eid and the initialized flag.
 */
package fleet.docker.frontend.containers

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class DockerTcpPortEntityGeneratedSchema(
  val dockerContainerAttr: Long,
  val proxyEntityAttr: Long
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity {
    return DockerTcpPortEntityGeneratedImpl(eid, initialized, this)
  }
}
