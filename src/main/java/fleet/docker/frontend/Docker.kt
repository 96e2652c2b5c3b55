/*
 * Runs one controller per docker view entity. While the view showing that entity is visible, it
 * asks the single worker starter service for a worker and copies its state flow into the entity's
 * error and check state; hiding the view or disposing the entity cancels that copying.
 */
package fleet.docker.frontend

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookupOne

import fleet.docker.common.DockerEngine
import fleet.docker.protocol.DockerError
import fleet.docker.protocol.DockerState
import fleet.docker.common.DockerWorkerStarterService
import fleet.frontend.layout.isVisible
import fleet.frontend.navigation.ViewEntity
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.onDispose
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.kernel.waitForNotNull

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

import noria.model.UniqueDataKey

val DockerEngineDataKey: UniqueDataKey<DockerEngine> = UniqueDataKey<DockerEngine>("docker/engine")

private suspend fun Flow<DockerState>.transferErrorsTo(view: DockerViewEntity) {
  this.collect { dockerState ->
    change {
      // The entity may be deleted before a state arrives, so writes happen only while it exists.
      if (exists(view)) {
        val error = dockerState as? DockerError
        // A non-error state sets AllInPlace; the first error after that sets Checking, and later
        // errors replace only the error.
        if (error == null) {
          view.checkState = CheckState.AllInPlace
        }
        else if (view.error == null) {
          view.checkState = CheckState.Checking
        }
        view.error = error
      }
    }
  }
}

internal suspend fun dockerWorkerController(pluginScope: PluginScope) {
  launchOnEachEntity<DockerViewEntity> { view ->
    var errorsFlowJob: Job? = null

    // Suspends until exactly one starter service exists, since none or several give null.
    val docker = waitForNotNull {
      byEntityType(DockerWorkerStarterService::class).singleOrNull()
    }

    view.onDispose(pluginScope) {
      errorsFlowJob?.cancel()
    }

    // true while the view showing this docker entity is visible
    val query = query {
      lookupOne(ViewEntity::userEntity, view)?.isVisible() ?: false
    }

    query.collect { isVisible ->
      if (isVisible) {
        // Clears results left from an earlier visible period before the new worker reports.
        change {
          view.error = null
          view.checkState = CheckState.AllInPlace
        }
        errorsFlowJob = launch {
          docker.startDockerWorker(view.execApi.uid)
            .transferErrorsTo(view)
        }
      } else errorsFlowJob?.cancel()
    }
  }
}
