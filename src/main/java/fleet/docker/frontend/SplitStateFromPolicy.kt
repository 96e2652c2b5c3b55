/*
 * Builds a split state from a ratio stretch policy each time it is invoked.
 */
package fleet.docker.frontend

import noria.ui.components.split.SplitState
import noria.ui.components.split.StretchPolicy

internal data class SplitStateFromPolicy(
    private val stretchPolicy: StretchPolicy.Ratio,
) : () -> SplitState {
    override fun invoke(): SplitState {
        return SplitState.fromPolicy(stretchPolicy)
    }
}
