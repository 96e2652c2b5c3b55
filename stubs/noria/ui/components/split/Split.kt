// Stand-in for the host's split pane: both panes render, one after the other.
package noria.ui.components.split

import noria.NoriaContext
import noria.Screen
import noria.StateCell

sealed class StretchPolicy { data class Ratio(val ratio: Float) : StretchPolicy() }

data class SplitState(val ratio: Float) {
  companion object { fun fromPolicy(p: StretchPolicy.Ratio) = SplitState(p.ratio) }
}

fun NoriaContext.vsplit(state: StateCell<SplitState>, first: NoriaContext.() -> Unit, second: NoriaContext.() -> Unit) {
  Screen.block { first() }
  Screen.line("──── split ${state.value.ratio} ────")
  Screen.block { second() }
}
