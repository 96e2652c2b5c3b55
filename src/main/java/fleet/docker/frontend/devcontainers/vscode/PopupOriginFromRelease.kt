package fleet.docker.frontend.devcontainers.vscode

import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset

// Places the popup at the position where the click was released.
internal class PopupOriginFromRelease(
  private val density: Density,
  private val release: PointerInputChange
) : (DpOffset?) -> DpOffset? {
  /**
   * The previous origin is ignored; the release position is in pixels and is converted to dp.
   */
  override fun invoke(previous: DpOffset?): DpOffset? = density.toDpOffset(release.position)
}
