/*
 * Property delegate that reads and writes a container's name, so a delegated String property
 * mirrors DockerContainer.name.
 */
package fleet.docker.frontend.containers

import fleet.docker.common.DockerContainer
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal object DockerContainerNameProperty : ReadWriteProperty<DockerContainer, String> {
  /**
   * Both accessors ignore the property metadata and act only on the receiver container.
   */
  override fun getValue(thisRef: DockerContainer, property: KProperty<*>): String {
    return thisRef.name
  }

  override fun setValue(thisRef: DockerContainer, property: KProperty<*>, value: String) {
    thisRef.name = value
  }
}
