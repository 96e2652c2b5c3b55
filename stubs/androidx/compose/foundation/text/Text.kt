// Stand-in for the host's basic text.
package androidx.compose.foundation.text

import androidx.compose.ui.graphics.Color
import noria.NoriaContext
import noria.Screen

data class TextStyle(val color: Color? = null)

fun NoriaContext.BasicText(text: String, style: TextStyle = TextStyle()) = Screen.put(text)
