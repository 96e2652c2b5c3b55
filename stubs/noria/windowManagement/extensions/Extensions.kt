// Stand-in for the host's window manager extensions.
package noria.windowManagement.extensions

import noria.windowManagement.api.WindowManager

fun WindowManager.openUrl(url: String) = open(url)
