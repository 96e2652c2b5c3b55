/*
 * Creates the tree item for a container by delegating entirely to dockerContainerNode with the
 * caller's tree state.
 */
package fleet.docker.frontend.containers

import fleet.docker.common.DockerContainer
import noria.StateCell
import noria.model.components.TreeState
import noria.ui.components.tree.TreeItem

internal object DockerContainerTreeItemFactory {
  /**
   * The state cell is passed through unchanged, so the node works on the caller's TreeState cell.
   */
  operator fun invoke(container: DockerContainer, state: StateCell<TreeState>): TreeItem<DockerContainer> {
    return dockerContainerNode(container, state)
  }
}
