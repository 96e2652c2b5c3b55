// Stand-in for the host's tree view: numbered rows (▸ collapsed, ▾ expanded), shown as hovered so node controls show.
package noria.ui.components.tree

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Scopes
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.ItemOpts
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.text.TextMatching
import noria.NoriaContext
import noria.Screen
import noria.StateCell
import noria.model.Propagate
import noria.model.components.TreePath
import noria.model.components.TreeState
import noria.model.components.select
import noria.state
import noria.ui.components.list.SpeedSearchOptions
import noria.ui.events.HandlerScope

data class TreeItemOpts(override val isHovered: Boolean, override val isCursor: Boolean, val matcher: TextMatching.Matcher? = null) : ItemOpts

class TreeItem<out T>(
  val key: Any, val item: T, val testId: String? = null, val isCollapsable: Boolean = false, val isHeader: Boolean = false,
  val isSelectable: Boolean = true, val xOffset: Dp? = null, val display: String? = null,
  val children: (() -> List<TreeItem<T>>)? = null,
  val decoration: NoriaContext.(TreePath, TreeItemOpts) -> Unit = { _, _ -> },
)

class TreeViewOptions(
  val isScrollable: Boolean = true, val speedSearchOptions: SpeedSearchOptions? = null, val singleClickAction: Boolean = false,
  val multiline: Boolean = false, val animatableItems: Boolean = true, val selectOnFocus: Boolean = true,
  val speedSearch: SpeedSearchOptions? = null, val autoHideScrollbars: Boolean = true,
)

/** [canon] maps a path to the one kept in the expansions; [open] runs when a row is clicked. */
class TreeModel(val root: TreeItem<*>, val state: StateCell<TreeState>, val canon: (TreePath) -> TreePath,
                val open: HandlerScope.(TreePath, TreeItem<*>) -> Unit)

val noXOffset: Dp? = null
object TreeHostKey

/** Clicking a row with children runs [onOpen]; clicking a leaf selects it. */
fun treeModel(root: TreeItem<*>, options: TreeViewOptions, state: StateCell<TreeState>, onOpen: (TreePath) -> Unit) =
  TreeModel(root, state, { it }) { p, item -> if (item.children != null) onOpen(p) else state.update { select(it, p) } }

/** Clicking a row with children expands or collapses it; clicking a leaf selects it and runs [itemsAction] on it. */
fun <T> NoriaContext.treeModel(rootTreeItem: TreeItem<T>, treeViewOptions: TreeViewOptions, expandCommand: (TreePath) -> TreePath,
                               itemsAction: HandlerScope.(List<TreeItem<T>>) -> Propagate): TreeModel {
  val state = state { TreeState(selection = null) }
  return TreeModel(rootTreeItem, state, expandCommand) { p, item ->
    if (item.children != null) state.update { it.toggle(expandCommand(p)) }
    else { state.update { select(it, p) }; @Suppress("UNCHECKED_CAST") itemsAction(listOf(item as TreeItem<T>)) }
  }
}

fun NoriaContext.Tree(model: TreeModel) = row(model, model.root, TreePath(model.root.key, null))

private fun NoriaContext.row(m: TreeModel, item: TreeItem<*>, p: TreePath): Unit = Screen.scope(item.key) {
  val st = m.state.value
  val kids = item.children
  val open = kids != null && m.canon(p) in st.expansions
  Screen.safe {
    Screen.hostRow({ m.open(this, p, item) }) {
      Screen.put((if (kids == null) "·" else if (open) "▾" else "▸") + if (st.selection == p) "*" else "")
      val n = Screen.size()
      item.decoration(this, p, TreeItemOpts(isHovered = true, isCursor = st.selection == p))
      if (Screen.size() == n) Screen.put(item.display ?: item.key.toString())
    }
  }
  if (open) Screen.block(1) { Screen.safe { kids!!().forEach { row(m, it, TreePath(it.key, p)) } } }
}

/** A row: [content] then [controls]. */
fun NoriaContext.TreeItemDecoration(path: TreePath, opts: TreeItemOpts, decorationFunction: Any? = null, controls: RowScope.() -> Unit = {},
                                    content: RowScope.(TreePath, TreeItemOpts, ItemCellColors) -> Unit, modifier: Modifier = Modifier) = Screen.row {
  Scopes.content(path, opts, itemCellColors(opts))
  Scopes.controls()
}

fun defaultTreeItemDecorationModifier(): Modifier = Modifier
fun defaultTreeItemEndPadding() = Dp(0f)
