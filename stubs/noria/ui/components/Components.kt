// Stand-in for the host's UI components: text inputs, drop-downs, popups, plain text.
package noria.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import fleet.compose.theme.components.modifiers.TipMod
import noria.NoriaContext
import noria.Screen
import noria.StateCell
import noria.model.Shortcut
import noria.model.ThemeKey
import noria.model.Trigger
import noria.model.components.TextInputData
import noria.ui.events.HandlerScope

typealias InputHandler = HandlerScope.(String) -> Unit

class TextInputModel(val state: StateCell<TextInputData>, val onInput: InputHandler?, val onCommit: InputHandler?, val onFocusChange: InputHandler?)

fun textInputModel(state: StateCell<TextInputData>, onInput: InputHandler? = null, onCommit: InputHandler? = null, onFocusChange: InputHandler? = null) =
  TextInputModel(state, onInput, onCommit, onFocusChange)

fun createTextInputData(text: String = "") = TextInputData(text)

data class TextInputStyle(val error: Boolean)
fun defaultTextInputStyle() = TextInputStyle(false)
fun errorTextInputStyle() = TextInputStyle(true)

/** `[N: text]`; typing sets the text and fires onInput; a trailing newline (or `\\n`) commits (onCommit). */
fun NoriaContext.textInput(model: TextInputModel, modifier: Modifier = Modifier, placeholder: NoriaContext.() -> Unit = {},
                           suffix: (NoriaContext.() -> Unit)? = null, style: TextInputStyle = defaultTextInputStyle()) = Screen.row {
  val t = model.state.value.text
  Screen.el((if (style.error) "!" else "") + t, type = { s ->
    val v = s.removeSuffix("\n").removeSuffix("\\n")
    model.state.value = createTextInputData(v)
    model.onInput?.invoke(this, v)
    if (v != s) model.onCommit?.invoke(this, v)
  })
  if (t.isEmpty()) placeholder()
  modifier.parts.filterIsInstance<TipMod>().forEach { Screen.put("‹${it.text}›") }
  suffix?.invoke(this)
}

fun NoriaContext.simplePlaceholder(text: String) = Screen.put("($text)")

fun NoriaContext.text(s: String) = Screen.put(s)

fun triggerToShortcut(t: Trigger) = Shortcut(t.name)

/** The selected entry; clicking lists every entry to choose from. */
fun <T> NoriaContext.dropDownList(items: List<T>, selectedItem: T?, presentation: (T?) -> String, onSelect: HandlerScope.(T?) -> Unit) {
  Screen.el("▾ " + presentation(selectedItem), popup = {
    items.forEach { i -> Screen.el(presentation(i), click = { actionContext.closePopup(); onSelect(i) }) }
  })
}

data class PopupPosition(val offset: DpOffset)

fun NoriaContext.iconPopupButton(iconKey: ThemeKey<String>, position: PopupPosition, content: NoriaContext.() -> Unit) {
  Screen.el("<${iconKey.id}>", popup = content)
}

/** Shows [content] while [origin] holds a value; its close element runs [onClose]. */
fun NoriaContext.withCloseablePopup(origin: StateCell<DpOffset?>, content: NoriaContext.() -> Unit, onClose: () -> Unit) {
  if (origin.value != null) Screen.popup(content, onClose)
}
