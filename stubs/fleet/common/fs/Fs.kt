// Stand-in for the host's workspace roots and service lookups by host id.
package fleet.common.fs

import com.jetbrains.rhizomedb.*
import fleet.api.*
import fleet.common.*
import fleet.common.topology.*
import kotlin.reflect.*

interface SharedWorkspaceRootEntity : Entity {
  val dirAddress: FileAddress

  companion object {
    fun all(): Collection<SharedWorkspaceRootEntity> {
      LocalHost.ensure()
      return byEntityType(SharedWorkspaceRootEntity::class)
    }
  }
}

inline fun <reified T : Any> service(hostId: HostId): T? = service(hostId, T::class)
fun <T : Any> service(hostId: HostId, k: KClass<T>): T? = Host(hostId).service(k)

fun FileAddress.fsService(): FsService? = service(hostId, FsService::class)
fun HostId.fsService(): FsService? = service(this, FsService::class)
@JvmName("fsServiceOf")
fun fsService(a: FileAddress): FsService? = a.fsService()
fun FileAddress.execService(): ExecService? = service(hostId, ExecService::class)
