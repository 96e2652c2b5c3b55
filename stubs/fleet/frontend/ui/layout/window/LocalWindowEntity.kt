// Stand-in for the host's window local: the window entity a view is rendered in.
package fleet.frontend.ui.layout.window

import fleet.frontend.layout.WindowEntity
import noria.LocalKey

val localWindowEntity = LocalKey<WindowEntity>("windowEntity") { fleet.frontend.layout.lastFocusedWindow() }
