// Stand-in for the host's front-end basics: plugin scope locals, local-host checks, gutter widget renderers.
package fleet.frontend

import andel.lines.GutterWidget
import fleet.api.*
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.LocalHost
import fleet.kernel.plugins.*
import fleet.util.openmap.BoundedOpenMap
import noria.*
import noria.ui.components.editor.EditorData
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

object FeatureFlags {
  val dockerFsViewEnabled: Boolean = System.getProperty("dockerFsView") != "false"
}

val LocalPluginScope = LocalKey<PluginScope>("pluginScope")
@get:JvmName("localPluginScopeKey")
val localPluginScope: LocalKey<PluginScope> get() = LocalPluginScope

val localHostId: HostId get() = LocalHost.ensure().hostId

fun isApplicationHost(hostId: HostId): Boolean = hostId == localHostId

fun FileAddress.isOnLocalMachine(): Boolean = hostId == localHostId

/** The workspace is local when every shared workspace root lies on this machine. */
fun currentWorkspaceIsLocal(): Boolean = SharedWorkspaceRootEntity.all().all { it.dirAddress.isOnLocalMachine() }

fun pathText(a: FileAddress): String = a.path.joinToString()

fun fileAddressOf(path: String, hostId: HostId = localHostId): FileAddress =
  FileAddress(hostId, ProtocolPath(Root.Unix, ProtocolPath.toComponents(File(path).absolutePath)))

typealias GutterRenderer = NoriaContext.(GutterWidget, Long, BoundedOpenMap<EditorData, Any?>) -> Unit

val gutterRenderers = ConcurrentHashMap<KClass<*>, GutterRenderer>()

@Suppress("UNCHECKED_CAST")
fun <W : GutterWidget> ContributionScope.gutterWidgetRenderer(type: KClass<W>, render: NoriaContext.(widget: W, offset: Long, editorData: BoundedOpenMap<EditorData, Any?>) -> Unit) {
  val scope = pluginScope
  gutterRenderers[type] = { w, o, d -> provide(LocalPluginScope, scope) { (render as GutterRenderer)(this, w, o, d) } }
}
