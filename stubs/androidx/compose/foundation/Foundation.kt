// Stand-in for the host's background modifier (inert).
package androidx.compose.foundation

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

fun Modifier.background(c: Color) = this
