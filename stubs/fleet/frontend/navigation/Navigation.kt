// Stand-in for the host's view types and navigation: a registry of view types; navigate opens a view in a window.
package fleet.frontend.navigation

import com.jetbrains.rhizomedb.Entity
import fleet.api.*
import fleet.frontend.layout.*
import fleet.kernel.change
import fleet.kernel.plugins.*
import fleet.frontend.LocalPluginScope
import noria.*
import fleet.navigation.common.api.ViewTypeId
import kotlinx.serialization.KSerializer
import noria.model.*
import java.util.concurrent.ConcurrentHashMap

interface ViewEntity : LayoutEntity {
  var userEntity: Entity
  var host: WindowEntity?
  var typeId: String
  var title: String
  var position: ToolPosition
  var location: Any?
  var focus: Long
  var render: NoriaContext.() -> Unit
}

class ViewSpec(val entity: Entity, val title: String?, val render: NoriaContext.() -> Unit)

class HeaderBuilder {
  var displayName: String? = null
  var icon: ThemeKey<String>? = null
}

class ViewBuilder<L> {
  var sharedLayoutId: SharedLayoutId? = null
  internal val header = HeaderBuilder()
  internal var render: NoriaContext.() -> Unit = {}
  /** The stand-in keeps no views across restarts, so the location is never asked for. */
  fun persistentLocation(f: () -> L?) = Unit
  fun header(configure: HeaderBuilder.() -> Unit) = header.configure()
  fun Renderer(render: NoriaContext.() -> Unit) {
    this.render = render
  }
}

fun ViewBuilder<*>.setupToolClosingPolicy() = Unit

class OpenScope<L> {
  fun View(entity: Entity, configure: ViewBuilder<L>.() -> Unit): ViewSpec =
    ViewBuilder<L>().apply(configure).let { ViewSpec(entity, it.header.displayName, it.render) }
}

class ViewTypeBuilder<L> {
  var displayName = ""
  var defaultPosition = ToolPosition.Main
  var navigateAcrossTabGroups = false
  var icon: ThemeKey<String>? = null
  internal var open: suspend OpenScope<L>.(L) -> ViewSpec? = { null }
  internal var scope: PluginScope? = null
  fun Open(open: suspend OpenScope<L>.(location: L) -> ViewSpec?) {
    this.open = open
  }
}

val viewTypes = ConcurrentHashMap<String, ViewTypeBuilder<*>>()

fun <L> registerViewType(id: ViewTypeId<L>, scope: PluginScope? = null, configure: ViewTypeBuilder<L>.() -> Unit) {
  viewTypes[id.id] = ViewTypeBuilder<L>().also { it.scope = scope }.apply(configure)
}

fun <L : Any> ContributionScope.viewType(id: ViewTypeId<L>, serializer: KSerializer<L>, configure: ViewTypeBuilder<L>.() -> Unit) =
  registerViewType(id, pluginScope, configure)

/** Shows the view of that type and location in the window, opening it through the type's Open when there is none. */
suspend fun <L> navigate(viewTypeId: ViewTypeId<L>, location: L, showOpts: ShowOpts) {
  @Suppress("UNCHECKED_CAST")
  val type = viewTypes[viewTypeId.id] as? ViewTypeBuilder<L> ?: error("Unknown view type ${viewTypeId.id}")
  val window = showOpts.window ?: lastFocusedWindow()
  val opts = ShowOpts(showOpts.makeActive, window)
  window.views().firstOrNull { it.typeId == viewTypeId.id && it.location == location }?.let {
    change { it.show(opts) }
    return
  }
  val spec = type.open(OpenScope(), location) ?: return
  val scope = type.scope
  openView(window, viewTypeId.id, spec.entity, spec.title ?: type.displayName, type.defaultPosition, location) {
    if (scope == null) spec.render(this) else provide(LocalPluginScope, scope) { spec.render(this) }
  }
}

@JvmName("navigateTo")
suspend fun <L> ViewTypeId<L>.navigate(location: L, showOpts: ShowOpts) = navigate(this, location, showOpts)

suspend fun openView(window: WindowEntity, typeId: String, entity: Entity, title: String, position: ToolPosition, location: Any?, render: NoriaContext.() -> Unit): ViewEntity =
  change {
    new(ViewEntity::class) {
      userEntity = entity
      host = window
      this.typeId = typeId
      this.title = title
      this.position = position
      this.location = location
      this.render = render
      focus = tick()
    }
  }

class ContextDirectory(val fileAddress: FileAddress)

/** The folder of the document last opened in the editor. */
fun contextDirectory(context: ActionContext): ContextDirectory? =
  fleet.frontend.document.openDocuments.lastOrNull()?.parent()?.let(::ContextDirectory)
