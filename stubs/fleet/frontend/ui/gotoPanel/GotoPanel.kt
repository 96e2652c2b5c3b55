// Stand-in for the host's goto panel: registered factories get the typed text.
package fleet.frontend.ui.gotoPanel

import fleet.kernel.plugins.ContributionScope
import noria.model.*
import java.util.concurrent.ConcurrentHashMap

class GotoFactory(val placeholder: String, val onEnter: suspend (text: String, context: ActionContext) -> Unit)

val gotoFactories = ConcurrentHashMap<ActionId, GotoFactory>()

fun ContributionScope.gotoPanelFactory(id: ActionId, placeholder: String, onEnter: suspend (text: String, context: ActionContext) -> Unit) {
  gotoFactories[id] = GotoFactory(placeholder, onEnter)
}

class GotoPanel(val factories: List<GotoFactory>, val context: ActionContext)

@Volatile
var gotoPanel: GotoPanel? = null

fun performGotoPanelAction(actions: List<ActionId>, context: ActionContext) {
  gotoPanel = GotoPanel(actions.mapNotNull { gotoFactories[it] }, context)
}
