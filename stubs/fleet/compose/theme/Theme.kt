// Stand-in for the host's theme helpers (inert values).
package fleet.compose.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import noria.NoriaContext

fun NoriaContext.getDefaultPopupModifier(): Modifier = Modifier
fun NoriaContext.getDensity() = Density(1f)
