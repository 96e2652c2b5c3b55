// Stand-in for the host's text styles and matching.
package fleet.compose.theme.text

import androidx.compose.foundation.text.TextStyle

enum class NoriaParagraphStyle { multiline }

fun noriaNoLineHeightTextStyle() = TextStyle()

object TextMatching { data class Matcher(val pattern: String) }
