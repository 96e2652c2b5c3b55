/*
 * Renders the clickable Docker icon, which shows a "Create Devcontainer" tooltip and a hand cursor
 * on hover. A click writes its release position into the shared origin cell, and
 * PopupOriginPresent then reports that origin as present.
 */
package fleet.docker.frontend.devcontainers.vscode

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.DpOffset
import fleet.compose.theme.getDensity
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.modifiers.clickable
import fleet.compose.theme.components.modifiers.tooltip
import fleet.frontend.icons.IconKeys
import noria.NoriaContext
import noria.StateCell

internal class TooltipIconContent(
  private val popupOriginState: StateCell<DpOffset?>
) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    with(context) {
      // Density is read on each render and captured by the click handler for its position-to-dp
      // conversion.
      val density = getDensity()
      // The modifiers are chained in order: tooltip first, then the hover cursor, then the click
      // handler.
      Modifier.tooltip("Create Devcontainer").pointerHoverIcon(PointerIcon.Hand)
        .clickable(PopupOriginClickHandler(popupOriginState, density)).let { modifier ->
          Icon(IconKeys.docker, modifier = modifier)
        }
    }
  }
}
