/*
 * Registers the rhizomedb schema for DockerTcpPortEntity. It records two superclasses and attaches
 * the dockerContainer and proxyEntity properties to any matching attributes that already exist. It
 * then declares both attributes under qualified string names, looks them up again, and passes
 * their Long ids to DockerTcpPortEntityGeneratedSchema, which is returned as the entity factory.
 */
package fleet.docker.frontend.containers

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object DockerTcpPortEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
  RTsuperclass(LegacyEntity::class)
  RTsuperclass(DockerTcpPortEntity::class)
  RTfindAttribute(DockerTcpPortEntity::dockerContainer)?.let {
    RTaddPropertyToAttribute(it, DockerTcpPortEntity::dockerContainer)
  }
  RTfindAttribute(DockerTcpPortEntity::proxyEntity)?.let {
    RTaddPropertyToAttribute(it, DockerTcpPortEntity::proxyEntity)
  }
  // The two flag lists passed to RTSchemaConstructor differ only in their fifth and sixth
  // positions.
  RTdeclareAttribute(
    DockerTcpPortEntity::dockerContainer,
    "fleet.docker.frontend.containers.DockerTcpPortEntity/dockerContainer",
    RTSchemaConstructor(false, true, false, false, false, true, true, false)
  )
  RTdeclareAttribute(
    DockerTcpPortEntity::proxyEntity,
    "fleet.docker.frontend.containers.DockerTcpPortEntity/proxyEntity",
    RTSchemaConstructor(false, true, false, false, true, false, true, false)
  )
  // Each !! throws if a lookup still finds nothing after declaration. The ids go in constructor
  // order, dockerContainer first.
  return DockerTcpPortEntityGeneratedSchema(
    RTfindAttribute(DockerTcpPortEntity::dockerContainer)!!.toLong(),
    RTfindAttribute(DockerTcpPortEntity::proxyEntity)!!.toLong()
  )
  }
}
