// Stand-in for the host's clipboard: the copied text is printed as a note.
package fleet.frontend.clipboard

import noria.Screen
import noria.windowManagement.api.WindowManager

fun putToClipboard(windowManager: WindowManager, text: String) = Screen.note("clipboard: $text")
