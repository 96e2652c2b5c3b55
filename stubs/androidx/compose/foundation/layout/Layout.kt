// Stand-in for the host's layout: Row = one line, Column/Box = lines; sizes are inert.
package androidx.compose.foundation.layout

import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import fleet.compose.theme.components.modifiers.withMod
import noria.NoriaContext
import noria.Screen

interface RowScope : NoriaContext { fun Modifier.weight(w: Float): Modifier = this }
interface ColumnScope : NoriaContext
interface BoxScope : NoriaContext

/** The one context every UI call gets. */
object Scopes : RowScope, ColumnScope, BoxScope

/**
 * Arrangement and alignment arguments are ignored here, unlike Compose.
 */
fun NoriaContext.Row(modifier: Modifier = Modifier, horizontalArrangement: Any? = null, verticalAlignment: Alignment? = null,
                     content: RowScope.() -> Unit) = withMod(modifier) { Screen.row { Scopes.content() } }

fun NoriaContext.Column(modifier: Modifier = Modifier, clipToBounds: Boolean = false, content: ColumnScope.() -> Unit) =
  withMod(modifier) { Screen.block { Scopes.content() } }

fun NoriaContext.Box(modifier: Modifier = Modifier, contentAlignment: Alignment? = null, content: BoxScope.() -> Unit) =
  withMod(modifier) { Screen.block { Scopes.content() } }

fun NoriaContext.Spacer(modifier: Modifier) {}

object Arrangement { fun spacedBy(d: Dp): Any = d }

/**
 * Size and padding modifiers return the receiver unchanged here; Compose adds layout constraints.
 */
fun Modifier.height(d: Dp) = this
fun Modifier.width(d: Dp) = this
fun Modifier.fillMaxWidth() = this
fun Modifier.widthIn(min: Dp = Dp(0f), max: Dp = Dp(Float.MAX_VALUE)) = this
fun Modifier.padding(start: Dp = Dp(0f), top: Dp = Dp(0f), end: Dp = Dp(0f), bottom: Dp = Dp(0f)) = this
