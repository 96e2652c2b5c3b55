// Stand-in for the host's layout modifiers and alignments: inert values, except parts the text screen shows.
package androidx.compose.ui

interface Modifier {
  val parts: List<Any> get() = emptyList()
  fun then(p: Any): Modifier = Mod(parts + p)
  companion object : Modifier
}

private class Mod(override val parts: List<Any>) : Modifier

class Alignment(val name: String) {
  companion object {
    val CenterVertically = Alignment("CenterVertically")
    val Center = Alignment("Center")
  }
}
