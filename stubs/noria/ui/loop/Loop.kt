// Stand-in for the host's UI loop locals.
package noria.ui.loop

import noria.LocalKey
import noria.windowManagement.api.WindowManager

val LocalWindowManager = LocalKey("windowManager") { WindowManager }
