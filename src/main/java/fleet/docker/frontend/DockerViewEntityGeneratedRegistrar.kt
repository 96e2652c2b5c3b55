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
    val builder = this
    RTsuperclass(builder, LegacyEntity::class)
    RTsuperclass(builder, DockerViewEntity::class)
    run {
      // The property is bound only if the builder already holds this attribute. A null index skips
      // the binding, and the declaration below still runs.
      val idx = RTfindAttribute(builder, DockerViewEntity::error)
      if (idx != null) {
        RTaddPropertyToAttribute(
          builder,
          idx,
          DockerViewEntity::error
        )
      }
    }
    run {
      val idx = RTfindAttribute(builder, DockerViewEntity::checkState)
      if (idx != null) {
        RTaddPropertyToAttribute(
          builder,
          idx,
          DockerViewEntity::checkState
        )
      }
    }
    run {
      val idx = RTfindAttribute(builder, DockerViewEntity::execApi)
      if (idx != null) {
        RTaddPropertyToAttribute(
          builder,
          idx,
          DockerViewEntity::execApi
        )
      }
    }
    // Each attribute is declared under its fully qualified name. The flag sets differ per
    // attribute, so keep each set with its own property.
    RTdeclareAttribute(
      builder,
      DockerViewEntity::checkState,
      "fleet.docker.frontend.DockerViewEntity/checkState",
      RTSchemaConstructor(false, false, false, false, false, false, true, false)
    )
    RTdeclareAttribute(
      builder,
      DockerViewEntity::error,
      "fleet.docker.frontend.DockerViewEntity/error",
      RTSchemaConstructor(false, false, false, false, false, false, false, false)
    )
    RTdeclareAttribute(
      builder,
      DockerViewEntity::execApi,
      "fleet.docker.frontend.DockerViewEntity/execApi",
      RTSchemaConstructor(false, true, false, false, false, true, true, false)
    )
    // The !! relies on the declarations above. The arguments are positional and must follow the
    // schema's order: checkState, error, execApi.
    return DockerViewEntityGeneratedSchema(
      RTfindAttribute(builder, DockerViewEntity::checkState)!!.toLong(),
      RTfindAttribute(builder, DockerViewEntity::error)!!.toLong(),
      RTfindAttribute(builder, DockerViewEntity::execApi)!!.toLong()
    )
  }
}
