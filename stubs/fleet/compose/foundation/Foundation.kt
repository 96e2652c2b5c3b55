// Stand-in for the host's context actions modifier: the actions join the context menu of the row they are on.
package fleet.compose.foundation

import androidx.compose.ui.Modifier
import noria.model.Action

class ContextActions(val actions: List<Action>)

fun Modifier.contextActions(a: List<Action>) = then(ContextActions(a))
