// Stand-in for the host's settings row label.
package fleet.frontend.ui.settings

import fleet.compose.theme.text.TextMatching
import noria.NoriaContext
import noria.ui.components.text

fun NoriaContext.renderName(name: String, matcher: TextMatching.Matcher) = text(name)
