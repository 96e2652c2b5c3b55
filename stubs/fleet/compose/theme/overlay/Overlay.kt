// Stand-in for the host's overlays: a modifier that draws nothing.
package fleet.compose.theme.overlay

import androidx.compose.ui.Modifier
import noria.NoriaContext

fun Modifier.overlay(key: Any, block: NoriaContext.() -> Unit): Modifier = this
