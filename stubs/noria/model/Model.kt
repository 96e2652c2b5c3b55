// Stand-in for the host's UI action model (action ids, contexts, triggers).
package noria.model

import kotlinx.coroutines.CoroutineScope
import noria.Screen

data class ActionId(val id: String)
data class UniqueDataKey<T>(val name: String)
data class ThemeKey<T>(val id: String)
data class Shortcut(val text: String)

/** What a handler knows: data put by the code, and how to close its popup. */
open class ActionContext(val data: Map<Any, Any?> = emptyMap(), val closePopup: () -> Unit = {}) {
  fun <T> put(k: UniqueDataKey<T>, v: T) = ActionContext(data + (k to v), closePopup)
  @Suppress("UNCHECKED_CAST") operator fun <T> get(k: UniqueDataKey<T>): T? = data[k] as T?
}

fun ActionContext.performAction(id: ActionId) {
  if (!fleet.frontend.actions.performAction(id, this)) Screen.note("no action ${id.id}")
}

fun ActionContext.performAction(t: Trigger) {
  if (t == CommonTrigger.ClosePopup) closePopup() else performAction(ActionId(t.name))
}

open class Trigger(val name: String)

object CommonTrigger {
  val Copy = Trigger("Copy")
  val ClosePopup = Trigger("ClosePopup")
}

class PerformScope(val coroutineScope: CoroutineScope, val __internalActionContext: ActionContext)

class Action(val id: ActionId, val name: String, val callback: ((PerformScope) -> Unit)?)
class ActionBuilder { var cb: ((PerformScope) -> Unit)? = null; fun callback(f: (PerformScope) -> Unit) { cb = f } }
fun buildAction(id: ActionId, name: String, b: ActionBuilder.() -> Unit) = Action(id, name, ActionBuilder().apply(b).cb)

enum class Propagate { STOP }
