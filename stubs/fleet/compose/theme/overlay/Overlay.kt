// Stand-in for the host's overlays: content renders in place.
package fleet.compose.theme.overlay

import androidx.compose.ui.Modifier
import noria.NoriaContext

fun NoriaContext.overlay(onDismiss: () -> Unit, content: NoriaContext.() -> Unit) = content()

fun Modifier.overlay(key: Any, block: NoriaContext.() -> Unit): Modifier = this
