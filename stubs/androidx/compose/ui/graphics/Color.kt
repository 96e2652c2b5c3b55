// Stand-in for the host's colour value (inert).
package androidx.compose.ui.graphics

data class Color(val value: Long) {
  constructor(v: Int) : this(v.toLong() and 0xFFFFFFFFL)
}
