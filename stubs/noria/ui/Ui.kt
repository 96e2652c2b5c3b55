// Stand-in for the host's UI modifiers scope (noria.ui).
package noria.ui

import androidx.compose.ui.Modifier
import fleet.compose.theme.components.modifiers.withMod
import noria.NoriaContext

fun NoriaContext.withModifier(m: Modifier, content: NoriaContext.() -> Unit) = withMod(m) { content() }
