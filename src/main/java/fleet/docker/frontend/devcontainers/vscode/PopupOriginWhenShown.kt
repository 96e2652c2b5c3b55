/*
 * Returns the origin only while shown and null otherwise; for example, (offset, false) gives null.
 */
package fleet.docker.frontend.devcontainers.vscode

import androidx.compose.ui.unit.DpOffset

internal object PopupOriginWhenShown : (DpOffset?, Boolean) -> DpOffset? {
  override fun invoke(origin: DpOffset?, shown: Boolean): DpOffset? = if (shown) origin else null
}
