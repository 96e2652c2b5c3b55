/*
 * Shows a menu of fixed items for one tree node, selecting that node's path in the shared tree
 * state before the menu is drawn.
 */
package fleet.docker.frontend.utils

import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuItem
import noria.NoriaContext
import noria.StateCell
import noria.model.components.TreePath
import noria.model.components.TreeState
import noria.model.components.select

class NodeControlPopup(
  private val treeState: StateCell<TreeState>,
  private val menuItems: List<MenuItem>,
  private val path: TreePath,
) : (NoriaContext) -> Unit {

  override fun invoke(context: NoriaContext) {
    // Selection is updated on every invoke, so the row the menu acts on is also the selected one.
    treeState.update { it.select(path) }
    context.Menu(menuItems)
  }
}
