/*
 * Returns a renderer that draws the given name in the default semi-bold text style.
 */
package fleet.docker.frontend.utils

import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys

import noria.NoriaContext

internal fun nodeNameText(name: String): NoriaContext.() -> Unit = {
  UiText(name,
         textStyle = TextStyleKeys.defaultSemiBold)
  Unit
}
