/*
 * Handles a button click by performing the Docker jump-to-tool action through the handler scope's
 * action context.
 */
package fleet.docker.frontend.connector

import fleet.docker.frontend.utils.DockerActionIds

import noria.model.performAction
import noria.ui.events.HandlerScope

internal object ButtonClickHandler : (HandlerScope) -> Unit {
    override fun invoke(scope: HandlerScope) {
        scope.actionContext.performAction(DockerActionIds.JumpToDockerTool.id)
    }
}
