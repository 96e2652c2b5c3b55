/*
 * Supplies the initial popup origin, null, which PopupOriginPresent reports as absent.
 */
package fleet.docker.frontend.devcontainers.vscode

import androidx.compose.ui.unit.DpOffset

internal object NoPopupOrigin : () -> DpOffset? {
  override fun invoke(): DpOffset? = null
}
