/*
 * Holds the three attribute ids from registration and creates DockerViewEntityGeneratedImpl
 * instances from them.
 */
package fleet.docker.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class DockerViewEntityGeneratedSchema(
  public val checkStateAttr: Long,
  public val errorAttr: Long,
  public val execApiAttr: Long
): EntityFactory {
  public override fun create(eid: Int, initialized: Boolean): Entity {
    // Each entity receives this schema object itself.
    return DockerViewEntityGeneratedImpl(eid, initialized, this)
  }
}
