/*
 * Renders the Images group of the Docker view and builds one tree node per image, each with a Run
 * control and a context menu. renderDockerImagesGroup hands the engine's images to
 * renderDockerNodesGroup, which calls dockerImageNode for each one. That node ties its actions to
 * the engine whose images collection holds the image. Both run paths go through
 * runImageAndShowContainerLogs, which starts a container and then selects it in the Containers
 * tree state passed down from the group. Push tags the image before pushing it, while inspect and
 * delete call the executor directly.
 */
package fleet.docker.frontend.images

import androidx.compose.runtime.Composable

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookupInCollection

import fleet.api.RpcResult
import fleet.common.withProgress
import fleet.compose.theme.components.Button
import fleet.docker.common.DockerEngine
import fleet.docker.common.DockerImage
import fleet.docker.common.dockerExecutor
import fleet.docker.common.inspectImage
import fleet.docker.common.deleteImage
import fleet.docker.common.pushImage
import fleet.docker.common.tagImage
import fleet.docker.common.runImage
import fleet.docker.frontend.DockerViewEntity
import fleet.docker.frontend.DockerEngineDataKey
import fleet.docker.frontend.notifyAboutSuccess
import fleet.docker.frontend.components.DialogWithPromise
import fleet.docker.frontend.containers.DOCKER_CONTAINERS_ROOT_KEY
import fleet.docker.frontend.containers.showLogs
import fleet.docker.frontend.utils.DockerActionIds
import fleet.docker.frontend.utils.DockerMenuItem
import fleet.docker.frontend.utils.DockerNodeControlAction
import fleet.docker.frontend.utils.InspectAction
import fleet.docker.frontend.utils.asDockerNode
import fleet.docker.frontend.utils.imageDeleteAction
import fleet.docker.frontend.utils.renderDockerNodesGroup
import fleet.docker.protocol.DockerError
import fleet.frontend.LocalPluginScope
import fleet.frontend.ui.db.durableState
import fleet.frontend.icons.IconKeys
import fleet.frontend.ui.gotoPanel.performGotoPanelAction
import fleet.kernel.waitForNotNull

import noria.NoriaContext
import noria.StateCell
import noria.model.components.TreePath
import noria.model.components.TreeState
import noria.model.components.select
import noria.ui.components.tree.TreeItem

/**
 * Key of the group's root tree node, passed to renderDockerNodesGroup.
 */
const val DOCKER_IMAGES_ROOT_KEY = "docker.images.root"

@Composable
fun NoriaContext.renderDockerImagesGroup(view: DockerViewEntity, engine: DockerEngine) {
  // The Pull button is shown only when exactly one engine entity exists. A run selects its new
  // container in the Containers group, so the images get that group's tree state for runs.
  val containersState = durableState(view, "docker.treeModel.Containers") { TreeState() }
  // Images are read lazily from engine.images, sorted by name, and each is mapped through
  // dockerImageNode. The group's own tree state is the state argument, and containersState is
  // captured for runs.
  renderDockerNodesGroup(
    key = DOCKER_IMAGES_ROOT_KEY,
    view = view,
    name = "Images",
    entities = { engine.images },
    map = { image, state -> dockerImageNode(image, state, containersState) },
    renderControls = {
      byEntityType(DockerEngine::class).singleOrNull()?.let { engineEntity ->
        Button(onClick = {
          performGotoPanelAction(actions = listOf(dockerPullImageFactoryID),
                                 context = actionContext.put(DockerEngineDataKey, engineEntity))
        }, text = "Pull")
      }
    },
    sortedBy = DockerImage::name)
}

private fun dockerImageNode(item: DockerImage, treeState: StateCell<TreeState>, containersState: StateCell<TreeState>): TreeItem<DockerImage> {
  // The image must sit in some engine's images collection; if no engine holds it, requireNotNull
  // throws IllegalArgumentException and the node is not built.
  val engine = requireNotNull(lookupInCollection(DockerEngine::images, item))
  return item.asDockerNode(
    treeState = treeState,
    rightClickActions = { rightClickActions(containersState, item, engine) },
    nodeControlActions = {
      listOf(DockerNodeControlAction(
        icon = IconKeys.run,
        tooltip = "Run",
        action = {
          engine.runImageAndShowContainerLogs(treeState = containersState, id = item.id, args = arrayOf("-d"))
        })
      )
    })
}

/**
 * Starts a container from the image, waits until the engine lists it, selects it, and shows its
 * logs. The first failure, from either the run or the logs, is returned with its DockerError;
 * otherwise Unit succeeds.
 */
private suspend fun DockerEngine.runImageAndShowContainerLogs(
  treeState: StateCell<TreeState>,
  id: String,
  args: Array<String>,
): RpcResult<Unit, DockerError> {
  val executor = execService.dockerExecutor
  // runImage yields the new container's id. A failure returns at once, so nothing is waited on or
  // selected.
  val containerId = when (val result = runImage(executor, id, args.toList())) {
    is RpcResult.Success -> result.value
    is RpcResult.Failure -> return RpcResult.failure(result.error)
  }
  // wait until the started container shows up in the engine's containers
  val container = waitForNotNull { containers.firstOrNull { it.id == containerId } }

  treeState.update {
    // The path puts the container under the Containers root node. It matches the key that group
    // uses, so the selection lands in that tree.
    select(it, TreePath(container, TreePath(DOCKER_CONTAINERS_ROOT_KEY, null)))
  }
  // The logs result is mapped to Unit, so callers see only success or the DockerError.
  return when (val result = container.showLogs(execService)) {
    is RpcResult.Success -> RpcResult.success(Unit)
    is RpcResult.Failure -> RpcResult.failure(result.error)
  }
}

@Composable
private fun NoriaContext.rightClickActions(
  treeState: StateCell<TreeState>,
  item: DockerImage,
  engine: DockerEngine,
): List<DockerMenuItem> {
  val dockerService = engine.dockerExecutor
  val pluginScope = LocalPluginScope.current
  // For custom options, the dialog's text is split on single spaces and blank pieces are dropped.
  // For example, "-p 8080:80  --rm" becomes ["-p", "8080:80", "--rm"]. A dismissed dialog gives
  // null, and the action then reports success without running anything.
  return listOf(
    DockerMenuItem.Action(
      id = DockerActionIds.RunWithCustomOptions.id,
      name = "Run With Custom Options",
      icon = IconKeys.run,
      action = {
        with(DialogWithPromise) { DockerRunWithCustomOptionsDialog::class.show(pluginScope) }?.let { argsString ->
          engine.runImageAndShowContainerLogs(treeState = treeState, id = item.id, args = argsString.split(" ")
            .filter { it.isNotBlank() }
            .map { it.trim() }
            .toTypedArray())
        } ?: RpcResult.success(Unit)
      }
    ),
    DockerMenuItem.Separator,
    DockerMenuItem.Action(
      id = DockerActionIds.Push.id,
      name = "Push",
      action = {
        with(DialogWithPromise) {
          // The dialog is opened with this image preset. It yields the target repository, or null
          // when dismissed, which the action treats as success.
          DockerPushImageDialog::class.show(pluginScope, init = {
            image = item
          })
        }?.let { repository ->
          withProgress(message = "Pushing $repository…") {
            // The image is tagged with the repository name first, because the push goes by that
            // name. If tagging fails, that failure is returned and no push is attempted.
            when (val result = tagImage(dockerService, item.id, repository)) {
              is RpcResult.Failure -> RpcResult.failure(result.error)
              is RpcResult.Success -> {
                pushImage(dockerService, repository)
              }
            }.also {
              // The success notice appears only when the push itself succeeded.
              if (it is RpcResult.Success) {
                notifyAboutSuccess("Pushing $repository", "$repository pushed successfully")
              }
            }
          }
        } ?: RpcResult.success(Unit)
      }
    ),
    InspectAction(item.name) {
      // Inspect looks the image up by its id.
      inspectImage(dockerService, item.id)
    },
    DockerMenuItem.Separator,
    imageDeleteAction(item.name) {
      // Delete passes the image's name, not its id.
      deleteImage(dockerService, item.name)
    },
  )
}
