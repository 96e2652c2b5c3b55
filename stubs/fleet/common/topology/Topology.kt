// Stand-in for the host's topology: hosts, their services, and the one host of this machine.
package fleet.common.topology

import com.jetbrains.rhizomedb.*
import fleet.api.*
import fleet.common.*
import fleet.common.fs.*
import fleet.kernel.*
import kotlin.reflect.*

data class Host(val hostId: HostId)

interface HostServiceEntity : DurableEntity {
  val servingHost: Host
}

val HostServiceEntity.servingHostId: HostId get() = servingHost.hostId

inline fun <reified T : Any> Host.service(): T? = service(T::class)

/** The service of that type on this host, or null (a reactive read). */
@Suppress("UNCHECKED_CAST")
fun <T : Any> Host.service(k: KClass<T>): T? {
  LocalHost.ensure()
  return byEntityType(k as KClass<Entity>).firstOrNull { (it as? HostServiceEntity)?.servingHost == this } as T?
}

class Filesystem(val fs: FsService) {
  val hostId: HostId get() = fs.servingHostId
  val userHome: FileAddress? get() = fs.userHome?.let { FileAddress(hostId, it) }

  companion object {
    fun lookup(hostId: HostId): Filesystem? = Host(hostId).service(FsService::class)?.let(::Filesystem)
  }
}

/** This machine: one host id, with exec, file and network services and the current directory as workspace root. */
object LocalHost {
  val host = Host(HostId.Local)
  @Volatile private var started = false

  /** Creates the services on first use; the host program calls it at start. */
  fun ensure(): Host {
    if (!started) synchronized(this) {
      if (!started) {
        started = true
        ChangeScope().run {
          new(EntityType(ExecService::class)) { b -> b[Attr<Host>("servingHost")] = host; b[Attr<Os>("os")] = Os.current }
          new(EntityType(FsService::class)) { b ->
            b[Attr<Host>("servingHost")] = host
            b[Attr<ProtocolPath>("userHome")] = ProtocolPath.of(System.getProperty("user.home"))
          }
          new(EntityType(NetworkService::class)) { b -> b[Attr<Host>("servingHost")] = host }
          new(EntityType(SharedWorkspaceRootEntity::class)) { b ->
            b[Attr<FileAddress>("dirAddress")] = FileAddress(host.hostId, ProtocolPath.of(System.getProperty("user.dir")))
          }
        }
      }
    }
    return host
  }
}
