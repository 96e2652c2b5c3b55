/*
 * Adapts a controls renderer to row content by passing the row scope straight to it.
 */
package fleet.docker.frontend.utils

import androidx.compose.foundation.layout.RowScope

import noria.NoriaContext

internal fun nodeRowContent(renderControls: (NoriaContext) -> Unit) = { it: RowScope ->
  renderControls(it)
}
