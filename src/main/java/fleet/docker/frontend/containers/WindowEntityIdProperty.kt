/*
 * Property delegate for a window entity's nullable id, so a delegated Long? property reads and
 * writes WindowEntity.id.
 */
package fleet.docker.frontend.containers

import fleet.frontend.layout.WindowEntity
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal object WindowEntityIdProperty : ReadWriteProperty<WindowEntity, Long?> {
  override fun getValue(thisRef: WindowEntity, property: KProperty<*>): Long? = thisRef.id
  override fun setValue(thisRef: WindowEntity, property: KProperty<*>, value: Long?) {
    // A null value is written through as is and clears the id.
    thisRef.id = value
  }
}
