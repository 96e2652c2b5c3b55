// Stand-in for the host's window manager: opening a URL prints it.
package noria.windowManagement.api

import noria.Screen

object WindowManager {
  fun open(url: String) = Screen.note("open url: $url")
}
