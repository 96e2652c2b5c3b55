/*
 * Computes popup-style cell colors for a list item by running popupItemCellColors between a
 * Runtime enterScope and exitScope call.
 */
package fleet.docker.frontend.devcontainers.vscode

import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.ItemOpts
import fleet.compose.theme.components.popupItemCellColors
import noria.NoriaContext
import noria.ui.components.list.ListItemOpts

internal object ChooserCellColorsLambda : (NoriaContext, ListItemOpts) -> ItemCellColors {

  override fun invoke(context: NoriaContext, opts: ListItemOpts): ItemCellColors {
    noria.impl.Runtime.enterScope(context, 70)
    // The cast requires opts to be an ItemOpts at runtime; any other ListItemOpts throws
    // ClassCastException.
    val colors = popupItemCellColors(context, opts as ItemOpts)
    noria.impl.Runtime.exitScope(context)
    return colors
  }
}
