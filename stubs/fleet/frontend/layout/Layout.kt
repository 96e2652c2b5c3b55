// Stand-in for the host's window layout: windows, views, dialogs and alert dialogs.
package fleet.frontend.layout

import com.jetbrains.rhizomedb.*
import fleet.compose.foundation.layout.DialogFocusPolicy
import fleet.frontend.navigation.ViewEntity
import fleet.kernel.plugins.*
import fleet.navigation.common.api.ViewTypeId
import fleet.util.EnumSet
import kotlinx.coroutines.CompletableDeferred
import noria.NoriaContext
import noria.model.ActionContext
import noria.ui.core.AlertDialogAction
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.reflect.KClass

interface LayoutEntity : Entity

interface WindowEntity : LayoutEntity {
  var windowId: Int
  var id: Long?
}

enum class ToolPosition { LeftPanel, Main, BottomPanel }
class SharedLayoutId(val id: String)
class ShowOpts(val makeActive: Boolean = true, val window: WindowEntity? = null)
enum class CloseOn { CANCEL, CLICK_OUTSIDE }
enum class ConfirmDialogCommand { CLOSE }

interface DialogEntity : LayoutEntity {
  var focusCounter: Pair<Int?, Long>?
  var defaultAction: (suspend (ActionContext) -> ConfirmDialogCommand)?
  var parent: LayoutEntity?
  var closeOn: EnumSet<CloseOn>
  var focusPolicy: DialogFocusPolicy
  var useCounter: Pair<Int?, Long>?
}

private val clock = AtomicLong()
internal fun tick() = clock.incrementAndGet()

fun LayoutEntity.window(): WindowEntity? = when (this) {
  is WindowEntity -> this
  is ViewEntity -> host
  is DialogEntity -> parent?.window()
  else -> null
}

/** Inside change {}: moves a view to the window of [showOpts] and makes it the active one of its panel. */
fun LayoutEntity.show(showOpts: ShowOpts) {
  if (this !is ViewEntity) return
  showOpts.window?.let { host = it }
  if (showOpts.makeActive) focus = tick()
}

fun lastFocusedWindow(): WindowEntity = byEntityType(WindowEntity::class).maxByOrNull { it.windowId } ?: error("No window is open")

fun WindowEntity.views(): List<ViewEntity> = byEntityType(ViewEntity::class).filter { it.host == this }.sortedBy { it.eid }

fun WindowEntity.lastFocusedView(viewTypeId: ViewTypeId<*>): ViewEntity? =
  views().filter { it.typeId == viewTypeId.id }.maxByOrNull { it.focus }

/** A view is visible while it is the active view of its panel. */
fun ViewEntity.isVisible(): Boolean = host?.views()?.filter { it.position == position }?.maxByOrNull { it.focus } == this

fun WindowEntity.showDialog(dialog: DialogEntity) {
  dialog.parent = this
}

class Alert(val title: String, val message: String, val window: WindowEntity, val actions: Array<AlertDialogAction>) {
  val result = CompletableDeferred<AlertDialogAction>()
}

val alerts = CopyOnWriteArrayList<Alert>()

suspend fun showAlertDialog(title: String, message: String, window: WindowEntity, actions: Array<AlertDialogAction>): AlertDialogAction {
  val alert = Alert(title, message, window, actions)
  alerts += alert
  try {
    return alert.result.await()
  } finally {
    alerts -= alert
  }
}

class DialogRenderer<D : DialogEntity>(val type: KClass<D>, val scope: PluginScope, val render: NoriaContext.(D) -> Unit)

val dialogRenderers = CopyOnWriteArrayList<DialogRenderer<*>>()

/** Registers how the window shows dialogs of [type] (their fields and buttons). */
fun <D : DialogEntity> ContributionScope.dialogRenderer(type: KClass<D>, render: NoriaContext.(D) -> Unit) {
  dialogRenderers += DialogRenderer(type, pluginScope, render)
}
