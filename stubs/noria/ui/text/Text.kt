// Stand-in for the host's UI links.
package noria.ui.text

import noria.NoriaContext
import noria.Screen
import noria.ui.events.HandlerScope
import noria.windowManagement.api.WindowManager

fun NoriaContext.Link(text: String, onClick: HandlerScope.() -> Unit) { Screen.el(text, click = onClick) }

fun NoriaContext.WebLink(url: String, text: String) { Screen.el("$text <$url>", click = { WindowManager.open(url) }) }
