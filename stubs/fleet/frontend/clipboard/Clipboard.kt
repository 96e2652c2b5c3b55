// Stand-in for the host's clipboard: a string.
package fleet.frontend.clipboard

import noria.windowManagement.api.WindowManager

@Volatile
var clipboard: String = ""

fun putToClipboard(windowManager: WindowManager, text: String) {
  clipboard = text
}
