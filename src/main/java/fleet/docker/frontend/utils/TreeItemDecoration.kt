/*
 * Decorates one Docker tree row. It gives the row keyboard or context actions, made from the
 * supplied actions plus a Copy action for the node's name-bearing entity. It also gives the row a
 * tree-host overlay and a menu of fixed items. It then draws the row text with the captured path
 * and options.
 */
package fleet.docker.frontend.utils

import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import fleet.compose.foundation.contextActions
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.withMenu
import fleet.compose.theme.overlay.overlay
import fleet.docker.common.DockerEntityWithName
import noria.NoriaContext
import noria.model.CommonTrigger
import noria.model.components.TreePath
import noria.ui.components.tree.TreeHostKey
import noria.ui.components.tree.TreeItemOpts
import noria.ui.withModifier

class TreeItemDecoration(
  private val actions: List<DockerMenuItem>,
  private val menuItems: List<MenuItem>,
  private val text: NoriaContext.(TreePath, TreeItemOpts, ItemCellColors) -> Unit,
  private val path: TreePath,
  private val opts: TreeItemOpts,
  private val node: DockerEntityWithName,
) : (RowScope, TreePath, TreeItemOpts, ItemCellColors) -> Unit {
  // The path and options passed in by the row are ignored; the captured ones are rendered.
  override fun invoke(
    rowScope: RowScope,
    treePath: TreePath,
    treeItemOpts: TreeItemOpts,
    itemCellColors: ItemCellColors,
  ) {
    // The cast only works when the row scope is also a NoriaContext; any other scope throws
    // ClassCastException.
    val context = rowScope as NoriaContext
    // The list is rebuilt on each invoke, with Copy appended last, bound to the common copy
    // trigger and acting on this node.
    val allActions = actions + (
      DockerMenuItem.Action(
        DockerActionIds.Copy.id, "Copy",
        trigger = CommonTrigger.Copy,
        action = CopyMenuItemAction(node),
      )
    )
    // The nesting runs from context actions to overlay to menu, so all three wrap the same text
    // cell.
    context.withModifier(Modifier.contextActions(context.createContextActions(allActions))) {
      withModifier(Modifier.overlay(TreeHostKey, block = TreeHostOverlayContent)) {
        withMenu({ menuItems }) {
          // Only the colors come from the caller.
          text(path, opts, itemCellColors)
        }
      }
    }
  }
}
