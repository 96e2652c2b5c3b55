/*
 * Registers a bottom-panel view that shows a Docker build entity's output, and a worker that opens
 * this view in the last focused window for each such entity, passing a location that holds the
 * entity's id.
 */
package fleet.docker.frontend.progress

import com.jetbrains.rhizomedb.lookupOne
import fleet.docker.common.progress.DockerBuildProgressApi
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.ToolPosition
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.viewType
import fleet.frontend.run.impl.terminal.view.outputView
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.navigation.common.api.ViewTypeId

/**
 * The same id is used both to register the view and to navigate to it, so the worker's navigation
 * reaches this view's Open handler.
 */
private val DockerBuildProgressViewTypeId = ViewTypeId<DockerProgressLocation>("docker-progress")

fun ContributionScope.dockerBuildProgress() {
  viewType(DockerBuildProgressViewTypeId, DockerProgressLocation.serializer()) {
    defaultPosition = ToolPosition.BottomPanel
    displayName = "Docker Build Progress"
    icon = IconKeys.docker
    Open { location ->
      val outputEntity =
        location.dockerProgressId.lookupOne(
          DockerBuildProgressApi.DockerEntityWithOutput::id
        )
      // When no entity matches the id, the handler returns null and no view is built.
      if (outputEntity != null) {
        View(outputEntity) {
          persistentLocation { null }
          header {
            displayName = outputEntity.title
          }
          Renderer {
            outputView(outputEntity)
          }
        }
      }
      else {
        null
      }
    }
  }
  worker {
    // open a tab with build progress
    launchOnEachEntity<DockerBuildProgressApi.DockerEntityWithOutput> { entity ->
      navigate(DockerBuildProgressViewTypeId,
               DockerProgressLocation(entity.id),
               ShowOpts(window = lastFocusedWindow()))
    }
  }
}
