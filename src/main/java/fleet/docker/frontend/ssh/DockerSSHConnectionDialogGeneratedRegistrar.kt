/*
 * Builds the database schema of DockerSSHConnectionDialog. It registers the type's supertypes,
 * binds each inherited dialog attribute to its property, and returns a schema factory that holds
 * the numeric id of every attribute. The ids are looked up again after all declarations, so the
 * factory gets the ids of new attributes and of ones that already existed.
 */
package fleet.docker.frontend.ssh

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.docker.frontend.components.DialogWithPromise
import fleet.frontend.layout.DialogEntity

object DockerSSHConnectionDialogGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(DialogEntity::class)
    RTsuperclass(DialogWithPromise::class)
    RTsuperclass(DockerSSHConnectionDialog::class)
    // The dialog attributes are inherited; each is declared under its declaring type's name, and an
    // attribute already known keeps its id.
    val attributes = listOf(
      DockerSSHConnectionDialog::focusCounter to "fleet.frontend.layout.DialogEntity/focusCounter",
      DockerSSHConnectionDialog::defaultAction to "fleet.frontend.layout.DialogEntity/defaultAction",
      DockerSSHConnectionDialog::parent to "fleet.frontend.layout.DialogEntity/parent",
      DockerSSHConnectionDialog::closeOn to "fleet.frontend.layout.DialogEntity/closeOn",
      DockerSSHConnectionDialog::focusPolicy to "fleet.frontend.layout.DialogEntity/focusPolicy",
      DockerSSHConnectionDialog::promise to "fleet.docker.frontend.components.DialogWithPromise/promise",
      DockerSSHConnectionDialog::useCounter to "fleet.frontend.layout.DialogEntity/useCounter",
    )
    for ((property, name) in attributes) {
      RTfindAttribute(property)?.let { RTaddPropertyToAttribute(it, property) }
      // Every attribute is declared with the same constructor flags.
      RTdeclareAttribute(property, name, RTSchemaConstructor(false, false, false, false, false, false, true, false))
    }
    // The !! depends on the declarations above having made each attribute findable.
    val ids = attributes.map { RTfindAttribute(it.first)!!.toLong() }
    return DockerSSHConnectionDialogGeneratedSchema(ids[0], ids[1], ids[2], ids[3], ids[4], ids[5], ids[6])
  }
}
