// Stand-in for the host's pointer input: a click on the text screen is a release at (1,1).
package androidx.compose.ui.input.pointer

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset

class PointerInputChange(val position: Offset)

class PointerIcon(val name: String) {
  companion object {
    val Default = PointerIcon("Default")
    val Hand = PointerIcon("Hand")
  }
}

fun Modifier.pointerHoverIcon(icon: PointerIcon) = this
