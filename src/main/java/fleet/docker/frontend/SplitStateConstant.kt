/*
 * Wraps a fixed split state so callers can supply it lazily.
 */
package fleet.docker.frontend

import noria.ui.components.split.SplitState

internal data class SplitStateConstant(private val splitState: SplitState) : () -> SplitState {
    override fun invoke(): SplitState {
        return splitState
    }
}
