/*
 * Renders one String entry as a default list cell inside a Runtime scope, supplying
 * ChooserCellColorsLambda, wrapped by Runtime.closure with no captured values, as its color
 * provider.
 */
package fleet.docker.frontend.devcontainers.vscode

import fleet.compose.theme.components.ItemCellColors
import noria.NoriaContext
import noria.ui.components.list.ListItemOpts
import noria.ui.components.list.defaultListCell

internal object ChooserListItemLambda : (NoriaContext, String, ListItemOpts) -> Unit {

  override fun invoke(context: NoriaContext, entry: String, opts: ListItemOpts) {
    // Paired with the exitScope below, so the cell call runs within this scope.
    noria.impl.Runtime.enterScope(context, 71)
    // The third and the last parameter keep their default values.
    context.defaultListCell<String>(
      entry,
      null,
      opts = opts,
      colors = noria.impl.Runtime.closure(emptyArray(), ChooserCellColorsLambda) as ((NoriaContext, ListItemOpts) -> ItemCellColors)
    )
    noria.impl.Runtime.exitScope(context)
  }
}
