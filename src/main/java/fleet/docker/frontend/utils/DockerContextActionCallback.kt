/*
 * Builds a menu callback that runs an Action item's action in the perform scope's coroutine and
 * reports its result through notifyAboutError.
 */
package fleet.docker.frontend.utils

import fleet.docker.frontend.notifyAboutError

import kotlinx.coroutines.launch

import noria.model.PerformScope

internal fun dockerContextActionCallback(dockerAction: DockerMenuItem) = { performScope: PerformScope ->
  performScope.coroutineScope.launch {
    // Only Action items may be passed in; any other DockerMenuItem fails this cast inside the
    // launched coroutine.
    val action = (dockerAction as DockerMenuItem.Action<*>).action
    notifyAboutError(action(performScope.__internalActionContext))
  }
  Unit
}
