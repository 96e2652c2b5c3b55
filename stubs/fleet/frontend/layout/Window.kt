// Stand-in for the host's window: opening one and rendering it as text (tabs, active views, dialogs, alerts, goto panel, file chooser, notifications).
package fleet.frontend.layout

import com.jetbrains.rhizomedb.byEntityType
import fleet.compose.theme.components.Button
import fleet.frontend.fsd.openDialog
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.notifications.notifications
import fleet.frontend.run.impl.terminal.*
import fleet.frontend.ui.components.popups
import fleet.frontend.ui.gotoPanel.gotoPanel
import fleet.kernel.*
import fleet.common.topology.LocalHost
import kotlinx.coroutines.*
import noria.*
import fleet.frontend.*
import fleet.frontend.ui.layout.window.localWindowEntity
import noria.ui.components.*
import noria.ui.events.HandlerScope
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Row

/** Starts [body] without waiting (for work a render asks for). */
fun later(body: suspend () -> Unit) {
  hostScope.launch { body() }
}

/** Runs [body] to its end (in a click or typing handler), so the next frame shows the result. */
fun handle(body: suspend () -> Unit) = runBlocking { body() }

fun NoriaContext.uiLine(s: String) = text(s)
fun NoriaContext.uiButton(label: String, onClick: HandlerScope.() -> Unit) = Button(text = label, onClick = onClick)

/** A typable line; typed text goes to [onEnter] and the line empties again. */
fun NoriaContext.uiInput(placeholder: String, initial: String = "", onEnter: HandlerScope.(String) -> Unit) {
  val cell = state { createTextInputData(initial) }
  val model = textInputModel(state = cell, onInput = { t -> cell.value = createTextInputData(""); onEnter(t) }, onCommit = {}, onFocusChange = {})
  textInput(model = model, modifier = Modifier, placeholder = { text(placeholder) }, suffix = null, style = defaultTextInputStyle())
}

/** Host start (this machine's services, the run-task runner), then a new window. */
suspend fun openWindow(): WindowEntity {
  LocalHost.ensure()
  startRunTasks()
  return change {
    new(WindowEntity::class) { windowId = byEntityType(WindowEntity::class).size + 1 }
  }
}

suspend fun closeView(view: ViewEntity) = change {
  (view.userEntity as? TerminalTabEntity)?.let { delete(it) }
  delete(view)
}

fun NoriaContext.renderWindow(window: WindowEntity) = provide(localWindowEntity, window) {
  popups.clear()
  val views = window.views()
  Row {
    views.forEach { v ->
      scope("tab" to v) {
        uiButton((if (v.isVisible()) "* " else "") + v.title) { handle { change { v.show(ShowOpts(window = window)) } } }
        uiButton("x") { handle { closeView(v) } }
      }
    }
  }
  ToolPosition.entries.forEach { pos ->
    views.filter { it.position == pos }.maxByOrNull { it.focus }?.let { v ->
      scope(v) {
        uiLine("── ${v.title} ──")
        v.render(this)
      }
    }
  }
  renderOverlays(window)
}

/** What shows above the views: dialogs, alerts, the goto panel, the file chooser, popups and the last notifications. */
fun NoriaContext.renderOverlays(window: WindowEntity) {
  byEntityType(DialogEntity::class).filter { it.parent?.window() == window }.forEach { d ->
    scope(d) { renderDialog(d) }
  }
  alerts.filter { it.window == window }.forEach { a ->
    scope(a) {
      uiLine("── ${a.title} ── ${a.message}")
      a.actions.forEach { action -> uiButton(action.text) { a.result.complete(action) } }
    }
  }
  gotoPanel?.let { p ->
    scope(p) {
      p.factories.forEach { f -> uiInput(f.placeholder) { t -> gotoPanel = null; handle { f.onEnter(t, p.context) } } }
      uiButton("Close") { gotoPanel = null }
    }
  }
  openDialog?.let { d ->
    scope(d) {
      uiLine("── Open File ──")
      uiInput("path", d.initial?.let(::pathText).orEmpty()) { t -> openDialog = null; handle { d.onOk(fileAddressOf(t, d.initial?.hostId ?: localHostId)) } }
      uiButton("Cancel") { openDialog = null }
    }
  }
  popups.forEach { uiLine("! $it") }
  notifications.takeLast(5).forEach { uiLine(it) }
}

@Suppress("UNCHECKED_CAST")
private fun NoriaContext.renderDialog(d: DialogEntity) {
  uiLine("── Dialog ──")
  (dialogRenderers.firstOrNull { it.type.isInstance(d) } as DialogRenderer<DialogEntity>?)?.let { r -> provide(LocalPluginScope, r.scope) { r.render(this, d) } }
  if (CloseOn.CANCEL in d.closeOn) uiButton("Cancel") { handle { change { delete(d) } } }
}
