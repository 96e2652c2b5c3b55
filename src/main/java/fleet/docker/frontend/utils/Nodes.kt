package fleet.docker.frontend.utils

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import fleet.api.RpcResult
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.TreeItemDecoration
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildStringWithMatcher
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.components.withMenu
import fleet.compose.theme.overlay.overlay
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.docker.common.DockerEntityWithName
import fleet.docker.frontend.DockerViewEntity
import fleet.frontend.actions.windowManager
import fleet.frontend.clipboard.putToClipboard
import fleet.frontend.ui.db.durableState
import fleet.kernel.DurableEntity

import noria.NoriaContext
import noria.StateCell
import noria.model.Action
import noria.model.ActionContext
import noria.model.buildAction
import noria.model.components.TreePath
import noria.model.components.TreeState
import noria.ui.components.list.SpeedSearchOptions
import noria.ui.components.tree.Tree
import noria.ui.components.tree.TreeItem
import noria.ui.components.tree.TreeItemOpts
import noria.ui.components.tree.TreeViewOptions
import noria.ui.components.tree.noXOffset
import noria.ui.components.tree.treeModel

/*
 * Renders a tree group of Docker nodes
 *
 * @param entities Fetches a list of entities to create the group
 * @param map Process the entity and returns a Tree item
 * @param renderControls Renders the controls for this node group
 * @param sortedBy Returns a value to be used to sort the entities
 */
@Composable
fun <T : DurableEntity, R> NoriaContext.renderDockerNodesGroup(
    key: String,
    view: DockerViewEntity,
    name: String,
    entities: () -> Collection<T>,
    map: (T, StateCell<TreeState>) -> TreeItem<T>,
    renderControls: NoriaContext.() -> Unit = {},
    sortedBy: (T) -> R
) where R: Comparable<R> {
    // The state is stored per view under the group name, so two groups sharing a name on one view
    // share expansions.
    val treeState = durableState(view, "docker.treeModel.$name") { TreeState() }
    // Children are rebuilt from entities() on each read, sorted ascending by sortedBy before
    // mapping, and every child gets the same treeState.
    val root = TreeItem(
        key = key,
        item = Unit,
        testId = "docker.$name.nodesRoot",
        isCollapsable = true,
        isHeader = true,
        isSelectable = false,
        xOffset = noXOffset,
        children = { entities().sortedBy(sortedBy).map { entity -> map(entity, treeState) } },
        decoration = { _, _ -> nodeNameText(name)(this) }
    )

    // onOpen ignores which path was opened and always toggles the root's expansion.
    val treeModel = treeModel(
        root = root,
        options = TreeViewOptions(
            isScrollable = false,
            speedSearchOptions = SpeedSearchOptions.Default()
        ),
        state = treeState,
        onOpen = { _ -> treeState.expand(root.key) }
    )

    // Controls render above the tree, and both share the full width.
    Column(modifier = Modifier.fillMaxWidth(), clipToBounds = true) {
        renderControls()
        Tree(treeModel)
    }
}

/**
 * Creates a standard [TreeItem] from a [DockerEntityWithName]
 *
 * @receiver [DockerEntityWithName]
 * @param text Presents a node
 * @param rightClickActions For rendering any right-click actions
 * @param nodeControlActions For rendering any node control actions
 * @param treeState Holds the tree state
 * @return [TreeItem]
 */
fun <T : DockerEntityWithName> T.asDockerNode(
    treeState: StateCell<TreeState>,
    rightClickActions: NoriaContext.() -> List<DockerMenuItem> = { emptyList() },
    nodeControlActions: NoriaContext.() -> List<DockerNodeControlAction<*>> = { emptyList() },
    text: NoriaContext.(
        path: TreePath,
        treeItemOpts: TreeItemOpts,
        itemGroupColors: ItemCellColors,
    ) -> Unit = { _, treeItemOpts, colors ->
        UiText(
            buildStringWithMatcher(
                this@asDockerNode.name,
                treeItemOpts.matcher,
                color = colors.text,
            ),
            paragraphStyle = NoriaParagraphStyle.multiline,
        )
    },
): TreeItem<T> = TreeItem(
    key = this,
    item = this,
    isCollapsable = false,
    display = this.name,
    decoration = dockerNodeContent(rightClickActions, nodeControlActions, treeState, this, text),
)

@Composable
internal fun NoriaContext.createContextActions(actions: List<DockerMenuItem>): List<Action> {
    // Only Action items with a trigger become context actions; other item kinds and trigger-less
    // actions are dropped.
    return actions.mapNotNull { dockerMenuItem ->
        when (dockerMenuItem) {
            is DockerMenuItem.Action<*> -> {
                if (dockerMenuItem.trigger != null) {
                    buildAction(dockerMenuItem.identifier, dockerMenuItem.name) {
                        // The trigger only binds the action; performing it runs the item's action.
                        callback(dockerContextActionCallback(dockerMenuItem))
                    }
                } else {
                    null
                }
            }
            else -> null
        }
    }
}

/**
 * Despite its name, this toggles: a root-level path (no parent) is removed if present and added
 * otherwise, so a second open collapses the group again.
 */
internal fun StateCell<TreeState>.expand(key: Any) = update { state ->
    val path = TreePath(key, null)

    // The results of remove and add replace expansions in a copy; the other state fields carry
    // over unchanged.
    state.copy(
        expansions = if (state.expansions.contains(path)) {
            state.expansions.remove(path)
        } else {
            state.expansions.add(path)
        }
    )
}
