/*
 * Builds the renderer for one Docker tree node. It takes the right-click items from the context
 * and converts them once into menu items. Both forms go to the tree item decoration, together with
 * a controls renderer. The controls appear only while the row is hovered or under the cursor. They
 * show each inline control with its tooltip, then a more-actions popup that offers the same menu
 * items.
 */
package fleet.docker.frontend.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.components.withTooltip
import fleet.docker.common.DockerEntityWithName
import fleet.frontend.icons.IconKeys

import noria.NoriaContext
import noria.StateCell
import noria.impl.enterScope
import noria.impl.exitScope
import noria.model.components.TreePath
import noria.model.components.TreeState
import noria.ui.components.PopupPosition
import noria.ui.components.iconPopupButton
import noria.ui.components.tree.TreeItemOpts
import noria.ui.components.tree.TreeItemDecoration
import noria.ui.components.tree.defaultTreeItemDecorationModifier
import noria.ui.components.tree.defaultTreeItemEndPadding

/**
 * Returns a lambda that the tree calls for each item; rightClickActions and controls are evaluated
 * again on each call, with the current context.
 */
internal fun dockerNodeContent(
  rightClickActions: (NoriaContext) -> List<DockerMenuItem>,
  controls: (NoriaContext) -> List<DockerNodeControlAction<*>>,
  treeState: StateCell<TreeState>,
  dockerEntity: DockerEntityWithName,
  text: (NoriaContext, TreePath, TreeItemOpts, ItemCellColors) -> Unit,
) = { context: NoriaContext, path: TreePath, opts: TreeItemOpts ->
  val actions = rightClickActions(context)
  val menuItems: List<MenuItem> = actions.map { action -> with(action) { context.toItemAction() } }

  val nodeControls = { scope: NoriaContext ->
    if (opts.isHovered || opts.isCursor) {
      // Colors come from the row's own state, so the strip's background matches the highlighted
      // row.
      val colors: ItemCellColors = scope.itemCellColors(opts)
      with(scope) {
        Row(
          modifier = Modifier
            .background(colors.fill)
            .padding(end = defaultTreeItemEndPadding()),
          horizontalArrangement = Arrangement.spacedBy(2.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          controls(this).forEach { controlAction ->
            // Each control gets its own scope keyed by the action
            noriaState?.enterScope(controlAction)
            withTooltip(
              controlAction.tooltip,
              content = nodeControlTooltipContent(controlAction),
            )
            // This must pair with the enterScope above; when noriaState is null, neither call
            // runs.
            noriaState?.exitScope()
          }
          // This leaves the same 2dp gap before the more-actions button as between the controls.
          Spacer(Modifier.width(2.dp))
          // The popup opens 28dp below the button and lists the same menuItems as the right-click
          // menu.
          iconPopupButton(
            iconKey = IconKeys.moreHorizontal,
            position = PopupPosition(DpOffset(0.dp, 28.dp)),
          ) {
            nodeMoreMenuContent(
              treeState = treeState,
              actions = menuItems,
              path = path
            )
          }
        }
      }
    }
  }

  with(context) {
    // The decoration receives both the raw actions and the converted menuItems, so both come from
    // the same list.
    TreeItemDecoration(path,
                       opts,
                       decorationFunction = nodeDecorationFunction,
                       controls = nodeDecorationControls(nodeControls),
                       content = nodeDecorationContent(
                         actions = actions,
                         menuItems = menuItems,
                         text = text,
                         path = path,
                         opts = opts,
                         dockerEntity = dockerEntity
                       ),
                       modifier = defaultTreeItemDecorationModifier())
  }
}
