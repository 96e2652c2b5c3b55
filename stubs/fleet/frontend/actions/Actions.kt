// Stand-in for the host's action registry.
package fleet.frontend.actions

import fleet.kernel.hostScope
import fleet.kernel.plugins.ContributionScope
import kotlinx.coroutines.launch
import noria.model.*
import noria.windowManagement.api.WindowManager
import java.util.concurrent.ConcurrentHashMap

val actions = ConcurrentHashMap<ActionId, suspend (ActionContext) -> Unit>()

fun ContributionScope.registerAction(id: ActionId, perform: suspend (ActionContext) -> Unit) {
  actions[id] = perform
}

/** Runs the registered action in the host scope; false when no action has that id. */
fun performAction(id: ActionId, context: ActionContext = ActionContext()): Boolean {
  val action = actions[id] ?: return false
  hostScope.launch { action(context) }
  return true
}

val ActionContext.windowManager: WindowManager get() = WindowManager
