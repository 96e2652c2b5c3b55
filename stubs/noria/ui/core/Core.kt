// Stand-in for the host's UI core (boundaries, window local, alert dialog actions).
package noria.ui.core

import noria.LocalKey
import noria.NoriaContext

fun NoriaContext.boundary(content: NoriaContext.() -> Unit) = content()

class NoriaWindow(val windowId: Int)

val LocalWindow = LocalKey("window") { NoriaWindow(fleet.frontend.layout.lastFocusedWindow().windowId) }

enum class AlertDialogActionType { Confirm, Cancel }

sealed class AlertDialogAction(val text: String, val type: AlertDialogActionType) {
  class Cancel(text: String) : AlertDialogAction(text, AlertDialogActionType.Cancel)
  class Confirm(text: String) : AlertDialogAction(text, AlertDialogActionType.Confirm)
}
