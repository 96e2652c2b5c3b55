/*
 * Predicate that is true exactly when a popup origin is set: null gives false, and any offset
 * gives true.
 */
package fleet.docker.frontend.devcontainers.vscode

import androidx.compose.ui.unit.DpOffset
import noria.ClosureContext

internal object PopupOriginPresent : (ClosureContext, DpOffset?) -> Boolean {
  override fun invoke(context: ClosureContext, origin: DpOffset?): Boolean = origin != null
}
