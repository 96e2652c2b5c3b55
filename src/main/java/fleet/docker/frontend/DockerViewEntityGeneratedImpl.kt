/*
 * Implements DockerViewEntity on BaseEntity, so a Docker view's check state, last worker error and
 * exec service are kept as database attributes of the entity rather than as fields. Each getter
 * reads through RTget and casts to the declared type, and each setter writes through RTset.
 */
package fleet.docker.frontend

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.common.ExecService
import fleet.docker.protocol.DockerError

/**
 * Attribute values live in the database under eid; accessors go through the schema's attribute ids.
 */
class DockerViewEntityGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: DockerViewEntityGeneratedSchema) : BaseEntity(eid, DockerViewEntity::class, initialized), DockerViewEntity {
  /**
   * The cast is to a non-null CheckState, so an attribute with no value fails the cast instead of
   * reading as null.
   */
  override var checkState: CheckState
    get() = RTget(this, entitySchema.checkStateAttr) as CheckState
    set(value) = RTset(this, entitySchema.checkStateAttr, value)

  /**
   * The cast is nullable, so a view with no recorded error reads as null.
   */
  override var error: DockerError?
    get() = RTget(this, entitySchema.errorAttr) as DockerError?
    set(value) = RTset(this, entitySchema.errorAttr, value)

  /**
   * The cascade-delete exec service reference from the interface, read and written like the other
   * attributes.
   */
  override var execApi: ExecService
    get() = RTget(this, entitySchema.execApiAttr) as ExecService
    set(value) = RTset(this, entitySchema.execApiAttr, value)
}
