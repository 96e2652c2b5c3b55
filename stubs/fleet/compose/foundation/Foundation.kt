// Stand-in for the host's context actions modifier (inert: context menus come from withMenu).
package fleet.compose.foundation

import androidx.compose.ui.Modifier
import noria.model.Action

fun Modifier.contextActions(a: List<Action>) = this
