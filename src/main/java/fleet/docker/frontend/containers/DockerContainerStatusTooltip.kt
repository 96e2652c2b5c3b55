/*
 * Renders the icon for a container status, using the palette from the surrounding item cell
 * colors.
 */
package fleet.docker.frontend.containers

import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.ItemCellColors
import noria.NoriaContext

private class DockerContainerStatusTooltip(private val statusInfo: DockerContainerStatusInfo, private val colors: ItemCellColors) {
  /**
   * As a NoriaContext extension, it can only be invoked from within a Noria context.
   */
  operator fun NoriaContext.invoke() {
    Icon(icon = statusInfo.icon, palette = colors.palette)
  }
}
