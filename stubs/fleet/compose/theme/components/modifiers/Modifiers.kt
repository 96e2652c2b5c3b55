// Stand-in for the host's click and tooltip modifiers: a clickable modifier makes a numbered element, a tooltip shows inline.
package fleet.compose.theme.components.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import noria.Screen
import noria.ui.events.HandlerScope

class ClickMod(val h: (HandlerScope, PointerInputChange) -> Unit)
class TipMod(val text: String)

fun Modifier.clickable(h: (HandlerScope, PointerInputChange) -> Unit) = then(ClickMod(h))
fun Modifier.tooltip(text: String) = then(TipMod(text))

/** Renders [body] under modifier [m]. */
fun withMod(m: Modifier, body: () -> Unit) {
  val c = m.parts.filterIsInstance<ClickMod>().firstOrNull()
  val all = { body(); m.parts.filterIsInstance<TipMod>().forEach { Screen.put("‹${it.text}›") } }
  if (c == null) all() else Screen.hostRow({ c.h(this, PointerInputChange(Offset(1f, 1f))) }, all)
}
