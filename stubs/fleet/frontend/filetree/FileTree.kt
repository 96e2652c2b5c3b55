// Stand-in for the host's file tree: folders of an FsService are listed level by level into FSEntry entities; rows expand, open, and take typed names for new files and renames.
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.*
import fleet.common.FsService
import fleet.common.settings.SettingsKey
import kotlinx.serialization.Serializable
import fleet.compose.theme.components.*
import fleet.frontend.filetree.fsentry.internal.*
import fleet.frontend.layout.*
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import noria.*
import noria.model.ActionContext
import noria.model.components.TreePath
import noria.ui.components.tree.*
import java.util.concurrent.ConcurrentHashMap

interface WorkspaceTreeRoot {
  var renamedItem: WorkspaceTreeItem?
  @Composable
  fun ReadScope.menuItems(child: WorkspaceTreeItem, actionContext: ActionContext): List<MenuItem>
  fun ChangeScope.newFile(parent: WorkspaceTreeItem, directory: Boolean): WorkspaceTreeItem?
  fun ChangeScope.startRenaming(item: WorkspaceTreeItem)
  fun ChangeScope.stopRenaming(item: WorkspaceTreeItem)
  fun ChangeScope.revealEntry(item: WorkspaceTreeItem)
}

abstract class WorkspaceTreeItem {
  open fun confirm(actionContext: ActionContext) = Unit
}

open class FileWorkspaceTreeItem(open val deepestEntry: FSEntry?, val parent: WorkspaceTreeItem?, val root: WorkspaceTreeRoot) : WorkspaceTreeItem() {
  override fun equals(other: Any?) = other is FileWorkspaceTreeItem && other.deepestEntry == deepestEntry
  override fun hashCode() = deepestEntry.hashCode()
}

interface WorkspaceRootTreeItem

class CombinedFolderWorkspaceTreeItem(val delegate: FileWorkspaceTreeItem) : FileWorkspaceTreeItem(delegate.deepestEntry, delegate.parent, delegate.root)

interface NewFileInTreeEntity : Entity {
  var fsService: FsService
  var parent: FSDirectory
  var root: WorkspaceTreeRoot
  var directory: Boolean
}

class NewFileWorkspaceTreeItem(val entity: NewFileInTreeEntity, val directory: Boolean, val parent: FileWorkspaceTreeItem, val root: WorkspaceTreeRoot) : WorkspaceTreeItem()

/** The root folder "/" of [service]; its entry is made on first use. */
class FsServiceWorkspaceTreeItem(val service: FsService, root: WorkspaceTreeRoot) : FileWorkspaceTreeItem(null, null, root), WorkspaceRootTreeItem {
  override val deepestEntry: FSEntry?
    get() = byEntityType(FSDirectory::class).firstOrNull { it.fs == service && it.path == "/" }
      ?: null.also { later { change { if (byEntityType(FSDirectory::class).none { it.fs == service && it.path == "/" }) new(FSDirectory::class) { fs = service; path = "/" } } } }
}

enum class WorkspaceTreeCellHighlighting { FILE_ATTRIBUTES }

object WorkspaceTreeSettingsKeys {
  @Serializable
  enum class ClickMode { singleClick, doubleClick }

  val toggleFolderMode = SettingsKey("fileTree.toggleFolderMode", ClickMode.doubleClick, ClickMode.serializer(), title = "Toggle folder on")
}

class FilesTreeOptions(val showModificationTime: Boolean, val showSize: Boolean, val showOnlyFiles: Boolean)

data class FileWorkspaceItemKey(val fsEntryEid: Int)

private val roots = ConcurrentHashMap<FsService, WorkspaceTreeRoot>()

/** The tree of a service; the row being edited (new file, rename) carries over from the root of the last frame. */
fun treeItem(fsWorkspaceTreeItem: FsServiceWorkspaceTreeItem, pluginScope: PluginScope, showModificationTime: Boolean,
             filesTreeOptions: FilesTreeOptions, showPath: Boolean): TreeItem<WorkspaceTreeItem> {
  val root = fsWorkspaceTreeItem.root
  roots.put(fsWorkspaceTreeItem.service, root)?.let { if (it !== root) root.renamedItem = it.renamedItem }
  return node(fsWorkspaceTreeItem)
}

/** A row of the tree: a folder lists its entries (fetched on first show); the renamed row is an input for the new name. */
private fun node(item: FileWorkspaceTreeItem): TreeItem<WorkspaceTreeItem> {
  val e = item.deepestEntry
  val root = item.root
  return TreeItem(
    key = e?.let { FileWorkspaceItemKey(it.eid) } ?: item, item = item, display = e?.name ?: "/",
    children = if (e is FSFile) null else ({ children(item) }),
    decoration = { _, _ ->
      if (e != null && root.renamedItem == item) uiInput("rename ${e.name} to") { name ->
        handle {
          e.fs.rename(e.path, e.path.substringBeforeLast('/') + "/" + name)
          change { with(root) { stopRenaming(item) }; (item.parent as? FileWorkspaceTreeItem)?.deepestEntry?.let { (it as FSDirectory).children = null } }
        }
      } else {
        WorkspaceTreeActions.current = item
        val menu = with(root) { menuItems(item, actionContext) }
        withMenu({ menu }) { uiLine(e?.name ?: "…") }
      }
    })
}

private fun children(item: FileWorkspaceTreeItem): List<TreeItem<WorkspaceTreeItem>> {
  val dir = item.deepestEntry as? FSDirectory ?: return emptyList()
  val root = item.root
  val new = (root.renamedItem as? NewFileWorkspaceTreeItem)?.takeIf { it.entity.parent == dir }?.let { n ->
    TreeItem<WorkspaceTreeItem>(key = n, item = n, decoration = { _, _ ->
      uiInput("new ${if (n.directory) "folder" else "file"} name") { name ->
        handle {
          val path = dir.path.trimEnd('/') + "/" + name
          if (n.directory) dir.fs.makeDirectory(path) else dir.fs.createFile(path)
          change { delete(n.entity); root.renamedItem = null; dir.children = null }
        }
      }
    })
  }
  val kids = dir.children ?: return listOfNotNull(new).also { fetch(dir) }
  return listOfNotNull(new) + kids.sortedWith(compareBy({ it !is FSDirectory }, { it.name })).map { node(FileWorkspaceTreeItem(it, item, root)) }
}

/** The tree path of [entry]: its key under the keys of its folders. */
fun TreeItem<WorkspaceTreeItem>.expandCommand(entry: FSEntry): TreePath? {
  val dirs = byEntityType(FSDirectory::class)
  fun pathOf(e: FSEntry): TreePath = TreePath(FileWorkspaceItemKey(e.eid), dirs.firstOrNull { d -> d.children.orEmpty().contains(e) }?.let(::pathOf))
  return pathOf(entry)
}

object WorkspaceTreeActions {
  /** The row whose menu is being built (menus are built while the row renders). */
  internal var current: FileWorkspaceTreeItem? = null

  private fun item(text: String, run: ChangeScope.(FileWorkspaceTreeItem) -> Unit): MenuItem {
    val target = current!!
    return MenuItem.Action(text = text, keys = null, icon = null, enabled = true, value = { handle { change { run(target) } } })
  }

  fun newContextMenuItems(actionContext: ActionContext): List<MenuItem> =
    listOf(false, true).map { dir -> item(if (dir) "New Folder" else "New File") { with(it.root) { newFile(it, dir) } } }

  fun openContextMenuItems(entry: FSEntry?, actionContext: ActionContext): List<MenuItem> = emptyList()

  fun modificationContextMenuItems(isRoot: Boolean, actionContext: ActionContext): List<MenuItem> =
    if (isRoot) emptyList() else listOf(item("Rename") { with(it.root) { startRenaming(it) } })

  fun copyPasteContextMenuItems(actionContext: ActionContext): List<MenuItem> = emptyList()
}

private val fetching = ConcurrentHashMap.newKeySet<FSDirectory>()

/** Lists [dir] once through its FsService into child entries. */
private fun fetch(dir: FSDirectory) {
  if (!fetching.add(dir)) return
  later {
    try {
      val listed = dir.fs.listDirectory(dir.path)
      change {
        val old = dir.children.orEmpty().associateBy { it.path }
        dir.children = listed.map { (name, isDir) ->
          val p = dir.path.trimEnd('/') + "/" + name
          old[p]?.takeIf { (it is FSDirectory) == isDir }
            ?: if (isDir) new(FSDirectory::class) { fs = dir.fs; path = p } else new(FSFile::class) { fs = dir.fs; path = p }
        }
      }
    } finally {
      fetching -= dir
    }
  }
}

fun NoriaContext.fileTreeView(model: TreeModel, fileTreeToolId: Entity, filesTreeOptions: FilesTreeOptions) = Tree(model)
