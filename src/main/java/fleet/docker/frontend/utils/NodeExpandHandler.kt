/*
 * Builds a pointer handler that expands the given root item in the tree state, ignoring the scope
 * and pointer change it receives.
 */
package fleet.docker.frontend.utils

import androidx.compose.ui.input.pointer.PointerInputChange

import noria.StateCell
import noria.model.components.TreeState
import noria.ui.components.tree.TreeItem
import noria.ui.events.HandlerScope

internal fun nodeExpandHandler(state: StateCell<TreeState>, root: TreeItem<Any?>): (HandlerScope, PointerInputChange) -> Unit =
  { _, _ ->
    state.expand(root.key)
  }
