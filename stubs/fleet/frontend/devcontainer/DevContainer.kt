// Stand-in for the host's dev-container service API.
package fleet.frontend.devcontainer

import com.jetbrains.rhizomedb.*
import fleet.api.FileAddress
import fleet.dock.api.ShipHandle
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.ReceiveChannel

interface DevContainerService {
  private fun <T> unsupported(): Result<T> = Result.failure(UnsupportedOperationException("not offered by this dev-container service"))
  suspend fun launch(context: DevContainerContext, file: FileAddress, listener: Listener): Result<String> = unsupported()
  suspend fun listContainers(pluginScope: PluginScope): Result<List<Container>> = unsupported()
  suspend fun deleteContainer(pluginScope: PluginScope, id: DevContainerId): Result<Unit> = unsupported()
  suspend fun startContainer(params: DevContainerContext, id: DevContainerId, waitFoResult: Boolean, listener: Listener): Result<String> = unsupported()
  suspend fun buildImage(params: DevContainerContext, imageTag: String, listener: Listener): Result<String> = unsupported()
  suspend fun launchWorkspace(params: DevContainerContext, id: DevContainerId.Id, listener: Listener): Result<Deferred<ShipHandle>> = unsupported()

  interface Listener {
    suspend fun onUpdate(status: Status)
    object Empty : Listener { override suspend fun onUpdate(status: Status) {} }
  }

  sealed interface Status {
    class BuildingImage(val output: ReceiveChannel<String>) : Status
    class StartingContainer(val imageTag: String) : Status
    object ShippingFleet : Status
  }

  class Container(val name: String, val id: String)
}

fun DevContainerService(block: suspend (DevContainerContext, FileAddress, DevContainerService.Listener) -> Result<String>): DevContainerService =
  object : DevContainerService {
    override suspend fun launch(context: DevContainerContext, file: FileAddress, listener: DevContainerService.Listener) = block(context, file, listener)
  }

sealed class DevContainerId(val value: String) {
  class Id(val id: String?) : DevContainerId(id.orEmpty())
  class ImageName(tag: String) : DevContainerId(tag)
}

class DevContainerContext(
  val scope: PluginScope,
  val projectDir: FileAddress,
  val devcontainerJson: FileAddress,
  val containerPath: ContainerPath,
  val dockerBuildArgs: List<String> = emptyList(),
  val dockerRunArgs: List<String> = emptyList(),
  val dockerRunCmd: List<String>? = null,
) {
  sealed class ContainerPath(val value: String) {
    class Copy(value: String) : ContainerPath(value)
    class Volume(value: String) : ContainerPath(value)
  }
}

/** The host's registration of a dev-container service (created by plug-ins with `new(DevContainerSupportEntity) { … }`). */
interface DevContainerSupportEntity : Entity {
  val service: DevContainerService

  companion object : EntityType<DevContainerSupportEntity>(DevContainerSupportEntity::class) {
    val serviceAttr = Attr<DevContainerService>("service")
  }
}

/** Factories of dev-container services by the address of a project, as plug-ins register them. */
val devContainerServiceFactories = java.util.concurrent.CopyOnWriteArrayList<(FileAddress) -> DevContainerService?>()

fun ContributionScope.devContainerServiceFactory(factory: (FileAddress) -> DevContainerService?) {
  devContainerServiceFactories += factory
}
