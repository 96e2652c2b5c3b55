// Stand-in for the host's units (inert values).
package androidx.compose.ui.unit

import androidx.compose.ui.geometry.Offset

@JvmInline value class Dp(val value: Float)
val Int.dp get() = Dp(toFloat())

data class DpOffset(val x: Dp, val y: Dp) {
  companion object { val Zero = DpOffset(Dp(0f), Dp(0f)) }
}

/**
 * Unlike Compose's Density, this holds no font scale.
 */
class Density(val density: Float) {
  fun toDpOffset(o: Offset) = DpOffset(Dp(o.x / density), Dp(o.y / density))
}
