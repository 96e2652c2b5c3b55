/*
 * Builds the database schema for the ContainerFSViewTool entity and returns a factory that carries
 * the id of its container attribute. The registrar first declares the supertypes, then binds the
 * container property to an attribute, and finally looks that attribute up again. The numeric id it
 * finds goes into ContainerFSViewToolGeneratedSchema, whose generated implementation uses it to
 * read and write the container field.
 */
package fleet.docker.frontend.containers.fsview

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import com.jetbrains.rhizomedb.LegacyEntity

internal object ContainerFSViewToolGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    // Registers both LegacyEntity and ContainerFSViewTool as supertypes of this entity.
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(ContainerFSViewTool::class)
    // If a container attribute is already known, the property is attached to it; when the lookup
    // returns null this step does nothing.
    RTfindAttribute(ContainerFSViewTool::container)?.let { RTaddPropertyToAttribute(it, ContainerFSViewTool::container) }
    // Declares container as private, indexed, non-unique, without a default and stored as a HAMT.
    RTdeclareAttribute(ContainerFSViewTool::container, "fleet.docker.frontend.containers.fsview.ContainerFSViewTool/container", RTSchemaConstructor(isComponent = false,
                                                                                                                                                   isPrivate = true,
                                                                                                                                                   hasDefault = false,
                                                                                                                                                   isKey = false,
                                                                                                                                                   isUnique = false,
                                                                                                                                                   isIndexed = true,
                                                                                                                                                   isHAMT = true,
                                                                                                                                                   isIndexingForAVETDisabled = false))
    // The non-null assertion throws if the attribute still cannot be found after declaration, and
    // its id is converted to Long for the schema.
    return ContainerFSViewToolGeneratedSchema(RTfindAttribute(ContainerFSViewTool::container)!!.toLong())
  }
}
