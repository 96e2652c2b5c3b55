/*
 * Registers the DockerViewEntity schema. It records LegacyEntity and DockerViewEntity as
 * superclasses and attaches the error, checkState and execApi properties to any attributes already
 * found. It then declares those three attributes under qualified names with flag sets, and builds
 * a DockerViewEntityGeneratedSchema from their looked-up indices.
 */
package fleet.docker.frontend

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object DockerViewEntityGeneratedRegistrar: SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, DockerViewEntity::class)
    // An attribute already known to the builder gets the property added to it; when the lookup
    // gives null, this step is skipped and only the declaration below applies.
    run {
      val idx = RTfindAttribute(this, DockerViewEntity::error)
      if (idx != null) {
        RTaddPropertyToAttribute(
          this,
          idx,
          DockerViewEntity::error
        )
      }
    }
    run {
      val idx = RTfindAttribute(this, DockerViewEntity::checkState)
      if (idx != null) {
        RTaddPropertyToAttribute(
          this,
          idx,
          DockerViewEntity::checkState
        )
      }
    }
    run {
      val idx = RTfindAttribute(this, DockerViewEntity::execApi)
      if (idx != null) {
        RTaddPropertyToAttribute(
          this,
          idx,
          DockerViewEntity::execApi
        )
      }
    }
    // Each declaration pairs a property with its qualified name and eight flags; checkState, error
    // and execApi each get a different flag combination.
    RTdeclareAttribute(
      this,
      DockerViewEntity::checkState,
      "fleet.docker.frontend.DockerViewEntity/checkState",
      RTSchemaConstructor(false, false, false, false, false, false, true, false)
    )
    RTdeclareAttribute(
      this,
      DockerViewEntity::error,
      "fleet.docker.frontend.DockerViewEntity/error",
      RTSchemaConstructor(false, false, false, false, false, false, false, false)
    )
    RTdeclareAttribute(
      this,
      DockerViewEntity::execApi,
      "fleet.docker.frontend.DockerViewEntity/execApi",
      RTSchemaConstructor(false, true, false, false, false, true, true, false)
    )
    // The non-null assertions throw if a lookup still gives null, so this return must follow the
    // declarations.
    return DockerViewEntityGeneratedSchema(
      RTfindAttribute(this, DockerViewEntity::checkState)!!.toLong(),
      RTfindAttribute(this, DockerViewEntity::error)!!.toLong(),
      RTfindAttribute(this, DockerViewEntity::execApi)!!.toLong()
    )
  }
}
