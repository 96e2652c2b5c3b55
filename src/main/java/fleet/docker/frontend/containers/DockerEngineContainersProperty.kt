/*
 * Read-only property delegate that exposes an engine's containers, so a delegated property yields
 * DockerEngine.containers.
 */
package fleet.docker.frontend.containers

import fleet.docker.common.DockerContainer
import fleet.docker.common.DockerEngine
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal object DockerEngineContainersProperty : ReadOnlyProperty<DockerEngine, Set<DockerContainer>> {
  /**
   * The property metadata is ignored, and the result depends only on the engine receiver.
   */
  override fun getValue(thisRef: DockerEngine, property: KProperty<*>): Set<DockerContainer> {
    return thisRef.containers
  }
}
