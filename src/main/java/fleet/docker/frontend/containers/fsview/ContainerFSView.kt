/*
 * Registers a view type that shows a Docker container's file system as a tree in the left panel.
 * Opening a location looks up the container by uid and creates a tool entity for it. If no
 * container matches, nothing is opened. The renderer finds the FsService for the container's fsd
 * host id and hands it to fsTree. fsTree builds a root item, wraps it in a tree model and draws it
 * with fileTreeView. Text messages replace the tree when the host id or the service is missing.
 */
package fleet.docker.frontend.containers.fsview

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.lookupOne
import fleet.common.FsService
import fleet.common.fs.service
import fleet.common.settings.querySettingsKey
import fleet.compose.theme.components.UiText
import fleet.docker.common.DockerContainer
import fleet.frontend.filetree.FileWorkspaceItemKey
import fleet.frontend.filetree.FilesTreeOptions
import fleet.frontend.filetree.FsServiceWorkspaceTreeItem
import fleet.frontend.filetree.WorkspaceTreeCellHighlighting
import fleet.frontend.filetree.WorkspaceTreeSettingsKeys
import fleet.frontend.filetree.expandCommand
import fleet.frontend.filetree.fileTreeView
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.filetree.fsentry.internal.FetchRequest
import fleet.frontend.filetree.treeItem
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.SharedLayoutId
import fleet.frontend.layout.ToolPosition
import fleet.frontend.localPluginScope
import fleet.frontend.navigation.setupToolClosingPolicy
import fleet.frontend.navigation.viewType
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.navigation.common.api.ViewTypeId
import noria.NoriaContext
import noria.model.Propagate
import noria.ui.components.list.SpeedSearchOptions
import noria.ui.components.tree.TreeViewOptions
import noria.ui.components.tree.treeModel

/**
 * Caps how many items one confirm action acts on; confirming 15 selected files opens only the
 * first 10, in selection order.
 */
private const val ItemsToNavigateLimit = 10

/**
 * Pairs this view type with its serializable location class, so both registration and navigation
 * refer to the same id.
 */
val ContainerFsViewTypeId: ViewTypeId<ContainerFsViewLocation> = ViewTypeId("container-fs")

fun ContributionScope.registerContainerFSView() {
  viewType(ContainerFsViewTypeId, ContainerFsViewLocation.serializer()) {
    displayName = "Files @container"
    defaultPosition = ToolPosition.LeftPanel
    navigateAcrossTabGroups = true
    icon = IconKeys.Plugins.Docker.folderRemote

    Open { location ->
      val tool = change {
        lookupOne(DockerContainer::uid, location.containerUid)?.let { container ->
          new(ContainerFSViewTool::class) {
            this.container = container
          }
        }
      }

      tool?.let {
        View(tool) {
          // Every instance of this tool gets the same layout id, taken from the class name.
          sharedLayoutId = SharedLayoutId(ContainerFSViewTool::class.toString())
          persistentLocation {
            null
          }
          setupToolClosingPolicy()
          header {
            displayName = "Files @${tool.container.name}"
            icon = IconKeys.Plugins.Docker.folderRemote
          }

          Renderer {
            // A container without an fsd host id cannot be browsed, so only a message is rendered.
            when (val hostId = tool.container.fsdHostId) {
              null -> {
                UiText("No host id")
              }

              else -> {
                val fsService = service(hostId, FsService::class)
                // The service lookup can yield null for a valid host id; that case shows a text
                // message instead of an empty tree.
                if (fsService != null) {
                  fsTree(service = fsService, toolEntity = tool)
                }
                else {
                  UiText("FSD not started")
                }
              }
            }
          }
        }
      }
    }
  }
}

@Composable
fun NoriaContext.fsTree(
  service: FsService,
  toolEntity: ContainerFSViewTool,
) {
  // The root shows hidden files, loads one directory level per fetch, keeps nested folders
  // separate and highlights cells by file attributes.
  val root = FsServiceWorkspaceTreeItem(
    service = service,
    ContainerWorkspaceTreeRoot(
      entity = toolEntity,
      combineFolders = false,
      fetchRequest = FetchRequest.FETCH_SINGLE_LEVEL,
      showRootsStatus = false,
      openEditorForNewFile = false,
      renamedItem = null,
      showHiddenFiles = true,
      cellHighlighting = WorkspaceTreeCellHighlighting.FILE_ATTRIBUTES
    )
  )

  val pluginScope = getCurrent(localPluginScope)
  val filesTreeOptions = FilesTreeOptions(
    showModificationTime = true,
    showSize = false,
    showOnlyFiles = false,
  )
  // The modification-time flag is passed both directly and inside filesTreeOptions, and both
  // copies are true.
  val rootTreeItem = treeItem(
    fsWorkspaceTreeItem = root,
    pluginScope = pluginScope,
    showModificationTime = true,
    filesTreeOptions = filesTreeOptions,
    showPath = true,
  )

  // The model's expand command falls back to the given path when the key is not a file key or its
  // entity is not an FSEntry. Its items action confirms at most ItemsToNavigateLimit items and
  // returns Propagate.STOP.
  val model = treeModel(
    rootTreeItem = rootTreeItem,
    treeViewOptions = TreeViewOptions(
      singleClickAction = querySettingsKey(WorkspaceTreeSettingsKeys.toggleFolderMode) == WorkspaceTreeSettingsKeys.ClickMode.singleClick,
      multiline = false,
      animatableItems = false,
      selectOnFocus = false,
      speedSearch = SpeedSearchOptions.Default(),
      autoHideScrollbars = false,
    ),
    // resolves file keys to the path of their fs entry, otherwise keeps the given path
    expandCommand = { treePath ->
      (treePath.key as? FileWorkspaceItemKey)?.let { key ->
        (entity(key.fsEntryEid) as? FSEntry)?.let { rootTreeItem.expandCommand(it) }
      } ?: treePath
    },
    itemsAction = { confirmedItems ->
      confirmedItems.take(ItemsToNavigateLimit).forEach { treeItem ->
        treeItem.item.confirm(actionContext = actionContext)
      }

      Propagate.STOP
    },
  )


  // The tool entity serves as the tree's tool id, and the options object is the one already passed
  // to treeItem.
  fileTreeView(
    model = model,
    fileTreeToolId = toolEntity,
    filesTreeOptions = filesTreeOptions,
  )
}
