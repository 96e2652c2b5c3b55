/*
 * Building blocks for Docker tree nodes: the ids of container and image actions, hover control
 * buttons, and menu items for Inspect, Delete and Copy, plus thin aliases over the tree host's row
 * rendering. Each action is a suspend function that returns an RpcResult with a DockerError. A
 * success, a cancelled confirmation and a docker failure all travel back to the caller the same
 * way.
 */
package fleet.docker.frontend.utils

import com.jetbrains.rhizomedb.Entity
import fleet.api.RpcResult
import fleet.compose.theme.components.MenuItem
import fleet.docker.common.DockerEntityWithName
import fleet.docker.protocol.DockerError
import fleet.frontend.actions.windowManager
import fleet.frontend.clipboard.putToClipboard
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.layout.showAlertDialog
import noria.NoriaContext
import noria.StateCell
import noria.model.ActionContext
import noria.model.ActionId
import noria.model.ThemeKey
import noria.model.components.TreePath
import noria.model.components.TreeState
import noria.ui.components.tree.TreeItemOpts
import noria.ui.core.AlertDialogAction
import noria.ui.core.AlertDialogActionType

/**
 * Each constant wraps the ActionId string that its menu item or control is created with. Inspect
 * and Delete are used for containers and images alike.
 */
enum class DockerActionIds(val id: ActionId) {
  Unpause(ActionId("docker.container.unpause")),
  Start(ActionId("docker.container.start")),
  Restart(ActionId("docker.container.restart")),
  Pause(ActionId("docker.container.pause")),
  ViewLogs(ActionId("docker.container.logs")),
  Attach(ActionId("docker.container.attach")),
  InspectFS(ActionId("docker.container.fs")),
  Stop(ActionId("docker.container.stop")),
  InjectFleet(ActionId("docker.container.inject")),
  RunWithCustomOptions(ActionId("docker.image.runCustom")),
  Push(ActionId("docker.image.push")),
  Inspect(ActionId("docker.inspect")),
  Delete(ActionId("docker.delete")),
  Copy(ActionId("docker.copy")),
  JumpToDockerTool(ActionId("docker.tool")),
}

/** A hover icon button of a tree node; the result of [action] goes to notifyAboutError. */
class DockerNodeControlAction<T>(
  val icon: ThemeKey<String>,
  val tooltip: String,
  val withEntity: Entity? = null,
  val action: suspend (ActionContext) -> RpcResult<T, DockerError>,
)

/** "Inspect": runs [inspect] and shows its JSON output in a dialog titled by [name]. */
fun InspectAction(name: String, inspect: suspend () -> RpcResult<String, DockerError>): DockerMenuItem =
  DockerMenuItem.Action(DockerActionIds.Inspect.id, "Inspect") {
    /**
     * The result is returned unchanged, so a failure reaches the caller and no dialog opens.
     */
    inspect().also { result ->
      if (result is RpcResult.Success) {
        showAlertDialog("Inspect: $name", result.value, lastFocusedWindow(), arrayOf(AlertDialogAction.Cancel("Close")))
      }
    }
  }

/**
 * The receiver string is the container's name, and it appears in the confirmation.
 */
fun String.containerDeleteAction(delete: suspend () -> RpcResult<*, DockerError>): DockerMenuItem = deleteAction("container", this, delete)

fun imageDeleteAction(name: String, delete: suspend () -> RpcResult<*, DockerError>): DockerMenuItem = deleteAction("image", name, delete)

/** "Delete" after a confirmation naming the entity; a cancel deletes nothing and reports no error. */
private fun deleteAction(kind: String, name: String, delete: suspend () -> RpcResult<*, DockerError>): DockerMenuItem =
  DockerMenuItem.Action<Any?>(DockerActionIds.Delete.id, "Delete") {
    // For example, deleteAction("image", "alpine") asks "Delete image alpine?" and offers Cancel
    // and Delete buttons.
    val answer = showAlertDialog("Delete $kind", "Delete $kind $name?", lastFocusedWindow(),
                                 arrayOf(AlertDialogAction.Cancel("Cancel"), AlertDialogAction.Confirm("Delete")))
    // Any answer other than Confirm, Cancel included, returns success without calling delete.
    if (answer.type == AlertDialogActionType.Confirm) delete() else RpcResult.success(Unit)
  }

/** Puts the node's name on the clipboard. */
class CopyMenuItemAction(private val node: DockerEntityWithName) : suspend (ActionContext) -> RpcResult<Unit, DockerError> {
  /**
   * Always returns success, because there is no error to report after the clipboard write.
   */
  override suspend fun invoke(context: ActionContext): RpcResult<Unit, DockerError> {
    putToClipboard(context.windowManager, node.name)
    return RpcResult.success(Unit)
  }
}

/** The tree host overlay draws nothing over a node. */
internal val TreeHostOverlayContent: NoriaContext.() -> Unit = emptyNodeGroupRender

/**
 * Returns nodeRowContent for the given callback and adds nothing.
 */
internal fun nodeDecorationControls(renderControls: (NoriaContext) -> Unit) = nodeRowContent(renderControls)

/**
 * Passes every argument unchanged to TreeItemDecoration.
 */
internal fun nodeDecorationContent(
  actions: List<DockerMenuItem>,
  menuItems: List<MenuItem>,
  text: NoriaContext.(TreePath, TreeItemOpts, fleet.compose.theme.components.ItemCellColors) -> Unit,
  path: TreePath,
  opts: TreeItemOpts,
  dockerEntity: DockerEntityWithName,
) = TreeItemDecoration(actions, menuItems, text, path, opts, dockerEntity)

/**
 * Wraps the control in a NodeControlButton.
 */
internal fun nodeControlTooltipContent(control: DockerNodeControlAction<*>) = NodeControlButton(control)

/**
 * Builds the popup from the tree state, menu items and path, and renders it at once in this
 * context.
 */
internal fun NoriaContext.nodeMoreMenuContent(treeState: StateCell<TreeState>, actions: List<MenuItem>, path: TreePath) =
  NodeControlPopup(treeState, actions, path)(this)

/** No decoration function of its own: null selects the tree host's default row decoration. */
internal val nodeDecorationFunction: Any? = null
