// Stand-in for the host's click, tooltip and context-action modifiers: a clickable modifier makes a numbered element, a tooltip shows inline.
package fleet.compose.theme.components.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import fleet.compose.foundation.ContextActions
import fleet.kernel.hostScope
import noria.Screen
import noria.model.PerformScope
import noria.ui.events.HandlerScope

class ClickMod(val h: (HandlerScope, PointerInputChange) -> Unit)
class TipMod(val text: String)

fun Modifier.clickable(h: (HandlerScope, PointerInputChange) -> Unit) = then(ClickMod(h))
fun Modifier.tooltip(text: String) = then(TipMod(text))

/** Renders [body] under modifier [m]. */
fun withMod(m: Modifier, body: () -> Unit) {
  val c = m.parts.filterIsInstance<ClickMod>().firstOrNull()
  val all = { body(); m.parts.filterIsInstance<TipMod>().forEach { Screen.put("‹${it.text}›") }; contextActions(m) }
  if (c == null) all() else Screen.hostRow({ c.h(this, PointerInputChange(Offset(1f, 1f))) }, all)
}

/** Adds the context actions of [m] to the menu of the enclosing row, each performed like its trigger would. */
private fun contextActions(m: Modifier) {
  val actions = m.parts.filterIsInstance<ContextActions>().flatMap { it.actions }.filter { it.callback != null }
  val row = Screen.host ?: return
  if (actions.isEmpty()) return
  val menu = row.menu
  row.menu = {
    menu?.invoke(this)
    actions.forEach { a -> Screen.el(a.name, click = { actionContext.closePopup(); a.callback!!(PerformScope(hostScope, actionContext)) }) }
  }
}
