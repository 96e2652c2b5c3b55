/*
 * Serves as the workspace tree root for a container's file view. It supplies context menus for
 * file items, creates pending new-file entries in the database and tracks the single item being
 * renamed through `renamedItem`. `newFile` resolves a directory parent, replaces any pending
 * `NewFileInTreeEntity` of the same root and makes the new item the renamed one. The renaming
 * methods set or clear that same field, and revealing an entry is a no-op.
 */
package fleet.docker.frontend.containers.fsview

import androidx.compose.runtime.Composable

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.lookupImpl

import fleet.common.fs.fsService
import fleet.compose.theme.components.MenuItem
import fleet.frontend.filetree.CombinedFolderWorkspaceTreeItem
import fleet.frontend.filetree.FileWorkspaceTreeItem
import fleet.frontend.filetree.NewFileInTreeEntity
import fleet.frontend.filetree.NewFileWorkspaceTreeItem
import fleet.frontend.filetree.WorkspaceRootTreeItem
import fleet.frontend.filetree.WorkspaceTreeActions
import fleet.frontend.filetree.WorkspaceTreeCellHighlighting
import fleet.frontend.filetree.WorkspaceTreeItem
import fleet.frontend.filetree.WorkspaceTreeRoot
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FetchRequest
import fleet.frontend.filetree.fsentry.internal.fileAddress

import noria.ReadScope
import noria.model.ActionContext

class ContainerWorkspaceTreeRoot(
  val entity: Entity,
  val combineFolders: Boolean,
  val fetchRequest: FetchRequest,
  val showRootsStatus: Boolean,
  val openEditorForNewFile: Boolean,
  override var renamedItem: WorkspaceTreeItem?,
  val showHiddenFiles: Boolean,
  val cellHighlighting: WorkspaceTreeCellHighlighting
) : WorkspaceTreeRoot {
  @Composable
  override fun ReadScope.menuItems(child: WorkspaceTreeItem, actionContext: ActionContext): List<MenuItem> {
    // Only file items get a menu: four action groups, each followed by a separator, including one
    // after the last. Any other child gets an empty list.
    return if (child is FileWorkspaceTreeItem) {
      with(WorkspaceTreeActions) {
        newContextMenuItems(actionContext) +
        MenuItem.Separator +
        openContextMenuItems(child.deepestEntry, actionContext) +
        MenuItem.Separator +
        modificationContextMenuItems(child is WorkspaceRootTreeItem, actionContext) +
        MenuItem.Separator +
        copyPasteContextMenuItems(actionContext) +
        MenuItem.Separator
      }
    } else emptyList()
  }

  override fun ChangeScope.newFile(parent: WorkspaceTreeItem, directory: Boolean): WorkspaceTreeItem? {
    val actualParent = when {
      // A parent that is a plain file is replaced by its own parent, so creating from a file makes
      // a sibling in its directory.
      parent is FileWorkspaceTreeItem && parent.deepestEntry !is FSDirectory -> parent.parent
      else -> parent
    }
    // Returns null when the resolved parent is not a file item or has no entry.
    if (actualParent !is FileWorkspaceTreeItem) return null
    val deepestEntry = actualParent.deepestEntry ?: return null
    val fsService = fsService(deepestEntry.fileAddress())
    // Creation needs both an fs service for the entry's address and a directory entry; otherwise
    // the result is null.
    if (fsService != null && deepestEntry is FSDirectory)  {
      val root = actualParent.root
      // drop any pending new-file entries of this root before creating a new one
      lookupImpl(DbContext.threadBound.impl, NewFileInTreeEntity::root, root, NewFileInTreeEntity::class).forEach {
        delete(it)
      }
      val entity = new(NewFileInTreeEntity::class) {
        this.fsService = fsService
        this.parent = deepestEntry
        this.root = root
        this.directory = directory
      }
      // For a combined folder item, its delegate becomes the new item's parent.
      val item = NewFileWorkspaceTreeItem(entity,
                                          directory,
                                          if (actualParent is CombinedFolderWorkspaceTreeItem) actualParent.delegate
                                          else actualParent, root)
      // The new item becomes the renamed item, the same state `startRenaming` sets.
      renamedItem = item
      return item
    }
    return null
  }

  override fun ChangeScope.startRenaming(item: WorkspaceTreeItem) {
    renamedItem = item
  }

  /**
   * Clears the renaming state whatever item is passed.
   */
  override fun ChangeScope.stopRenaming(item: WorkspaceTreeItem) {
    renamedItem = null
  }

  override fun ChangeScope.revealEntry(item: WorkspaceTreeItem) {
    // do nothing
  }
}
