// Stand-in for the host's text style keys.
package fleet.compose.theme.keys

data class TextStyleKey(val name: String)

object TextStyleKeys { val defaultSemiBold = TextStyleKey("defaultSemiBold") }
