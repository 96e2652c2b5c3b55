/*
 * Creates a Docker view's split-pane state, stored durably under the "docker-split" key and seeded
 * with the given split state.
 */
package fleet.docker.frontend

import fleet.frontend.ui.db.durableState

import noria.NoriaContext
import noria.StateCell
import noria.ui.components.split.SplitState

internal data class DockerSplitStateInit(private val dockerViewEntity: DockerViewEntity) : (NoriaContext, SplitState) -> StateCell<SplitState> {
    override fun invoke(noriaContext: NoriaContext, v: SplitState): StateCell<SplitState> {
        return noriaContext.durableState(dockerViewEntity, "docker-split", SplitStateConstant(v))
    }
}
