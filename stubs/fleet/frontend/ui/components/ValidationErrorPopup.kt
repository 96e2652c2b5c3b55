// Stand-in for the host's validation popup: the message is shown under the screen of this frame.
package fleet.frontend.ui.components

import androidx.compose.ui.Modifier
import fleet.frontend.util.ValidationError
import java.util.concurrent.CopyOnWriteArrayList

val popups = CopyOnWriteArrayList<String>()

fun Modifier.validationErrorPopup(error: ValidationError?, popupModifier: Modifier): Modifier {
  error?.let { popups += it.message }
  return this
}
