/*
 * Click handler that stores where the pointer was released as the popup origin, converting the
 * position to dp with the captured density.
 */
package fleet.docker.frontend.devcontainers.vscode

import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import noria.StateCell
import noria.ui.events.HandlerScope

internal class PopupOriginClickHandler(
  private val popupOriginState: StateCell<DpOffset?>,
  private val density: Density
) : (HandlerScope, PointerInputChange) -> Unit {
  override fun invoke(handlerScope: HandlerScope, release: PointerInputChange) {
    // PopupOriginFromRelease ignores the previous origin, so each release replaces it outright.
    popupOriginState.update(PopupOriginFromRelease(density, release))
  }
}
