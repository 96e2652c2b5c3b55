/*
 * Builds the tree node for each Docker container in an engine view: a group of nodes labelled by
 * name, each showing a status badge, the name with filter highlighting and, for running
 * containers, clickable port links. The right-click menu and the inline control buttons are chosen
 * from the container's current status, running or not, paused or stopped, so the offered actions
 * follow that status. Most menu actions call the engine's Docker executor inside a progress
 * status, while Attach and Open Terminal start docker CLI processes through the engine's exec
 * service. Every node needs its container to sit in some engine's containers collection.
 */
package fleet.docker.frontend.containers

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.lookupInCollection
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.RpcResult
import fleet.api.andThen
import fleet.api.mapError
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildStringWithMatcher
import fleet.compose.theme.components.withTooltip
import fleet.compose.theme.layout.outset
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.noriaNoLineHeightTextStyle
import fleet.docker.common.DockerContainer
import fleet.docker.common.DockerContainerStatus
import fleet.docker.common.DockerEngine
import fleet.docker.common.getDockerExecutor
import fleet.docker.common.inspectContainer
import fleet.docker.common.isRunning
import fleet.docker.common.killContainer
import fleet.docker.common.pauseContainer
import fleet.docker.common.removeContainer
import fleet.docker.common.restartContainer
import fleet.docker.frontend.DockerViewEntity
import fleet.docker.frontend.containers.fsview.ContainerFsViewLocation
import fleet.docker.frontend.containers.fsview.ContainerFsViewTypeId
import fleet.docker.frontend.utils.DockerActionIds
import fleet.docker.frontend.utils.DockerMenuItem
import fleet.docker.frontend.utils.DockerNodeControlAction
import fleet.docker.frontend.utils.InspectAction
import fleet.docker.frontend.utils.asDockerError
import fleet.docker.frontend.utils.asDockerNode
import fleet.docker.frontend.utils.containerDeleteAction
import fleet.docker.frontend.utils.disposeOnFinish
import fleet.docker.frontend.utils.renderDockerNodesGroup
import fleet.docker.frontend.utils.runDockerProcess
import fleet.frontend.FeatureFlags
import fleet.frontend.LocalPluginScope
import fleet.frontend.icons.IconKeys
import fleet.frontend.isApplicationHost
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.navigate
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import noria.NoriaContext
import noria.StateCell
import noria.model.components.TreeState
import noria.scope
import noria.ui.components.tree.TreeItem
import noria.ui.components.tree.TreeItemOpts
import noria.ui.core.LocalWindow
import noria.ui.loop.LocalWindowManager
import noria.ui.text.Link

/**
 * Key passed to the group helper for the root node of the containers group.
 */
const val DOCKER_CONTAINERS_ROOT_KEY = "docker.containers.root"

@Composable
fun NoriaContext.renderDockerContainersGroup(view: DockerViewEntity, engine: DockerEngine) {
  // The group helper receives the engine's containers collection, a factory that turns each
  // container into a tree item, and a trailing lambda that gives it each container's name.
  renderDockerNodesGroup(
    DOCKER_CONTAINERS_ROOT_KEY,
    view,
    "Containers",
    engine::containers,
    { container, treeState ->
      dockerContainerNode(container, treeState)
    }) { container -> container.name }
}

/**
 * Finds the owning engine by searching every engine's containers collection for this container;
 * requireNotNull throws IllegalArgumentException when no engine holds it, so a detached container
 * cannot get a node.
 */
internal fun dockerContainerNode(container: DockerContainer, treeState: StateCell<TreeState>): TreeItem<DockerContainer> {
  // the engine owning this container
  val engine = requireNotNull(lookupInCollection(DockerEngine::containers, container))
  // Menu items, control buttons and the info row are handed over as lambdas, each closing over the
  // same container and engine.
  return container.asDockerNode(
    treeState = treeState,
    rightClickActions = {
      rightClickActions(container, engine)
    },
    nodeControlActions = {
      containerControlActions(container, engine)
    }
  ) { _, opts, colors ->
    renderInfo(opts, colors, container, engine)
  }
}

/**
 * A paused container gets Unpause and a stopped one gets Start, while running containers get
 * Restart, Pause, Attach, Stop and, when allowed, Inject and FS View; Inspect, View Logs and
 * Delete are added for every status.
 */
private fun NoriaContext.rightClickActions(container: DockerContainer, engine: DockerEngine): List<DockerMenuItem> {
  // One executor is looked up per menu build and shared by every action lambda below.
  val jvmExecutor = engine.getDockerExecutor()
  // Read while the menu is built, so the Inject action can later launch its saga in this scope
  // from its click handler.
  val pluginScope = LocalPluginScope.current
  return buildList {
    if (container.status == DockerContainerStatus.PAUSED) {
      add(DockerMenuItem.Action(id = DockerActionIds.Unpause.id, name = "Unpause", icon = IconKeys.run) {
        container.unpause(engine)
      })
    }
    else if (container.status == DockerContainerStatus.STOPPED) {
      add(DockerMenuItem.Action(id = DockerActionIds.Start.id, name = "Start", icon = IconKeys.run) {
        container.start(engine)
      })
    }
    if (container.isRunning) {
      add(DockerMenuItem.Action(id = DockerActionIds.Restart.id, name = "Restart",
                                icon = IconKeys.reload, label = container) {
        // Restart chains with andThen, so the log view opens only as the next step after the
        // restart result.
        container.actionWithProgressStatus {
          jvmExecutor.restartContainer(container.id)
            .andThen { container.showLogs(engine.execService) }
        }
      })
    }
    if (container.isRunning) {
      add(DockerMenuItem.Action(id = DockerActionIds.Pause.id, name = "Pause",
                                icon = IconKeys.pause, label = container) {
        container.actionWithProgressStatus {
          jvmExecutor.pauseContainer(container.id)
        }
      })
    }
    add(InspectAction(container.name) {
      jvmExecutor.inspectContainer(container.id)
    })
    add(DockerMenuItem.Separator)
    add(
      DockerMenuItem.Action(id = DockerActionIds.ViewLogs.id, name = "View Logs",
                            label = container) {
        container.showLogs(engine.execService)
      })
    if (container.isRunning) {
      add(
        DockerMenuItem.Action(id = DockerActionIds.Attach.id, name = "Attach", label = container) {
          // The command name carries the container name, e.g. "Attach: web" for a container named
          // web.
          val commandName = "Attach: ${container.name}"
          runDockerProcess(commandName, engine.execService, args = listOf("attach", container.id))
            .mapError { it.asDockerError() }
            .disposeOnFinish()
        })
    }
    add(DockerMenuItem.Separator)
    if (container.isRunning) {
      // Injection is offered only when the exec service's serving host is the application host.
      if (isApplicationHost(engine.execService.servingHost.hostId)) {
        addInjectFleetIntoContainer(container, engine, pluginScope)
      }
      if (FeatureFlags.dockerFsViewEnabled) {
        // the entity of the current window, or the last focused one if it has none
        val window = LocalWindow.current.windowId.lookupOne(WindowEntity::windowId) ?: lastFocusedWindow()

        add(
          DockerMenuItem.Action(id = DockerActionIds.InspectFS.id, name = "Open FS View",
                                icon = IconKeys.Plugins.Docker.folderRemote,
                                label = container) {
            // The change transaction runs first, then navigation to the FS view keyed by the
            // container's uid; the action reports success without carrying any navigation result.
            change { rightClickFsChange(container) }
            ContainerFsViewTypeId.navigate(ContainerFsViewLocation(container.uid), ShowOpts(window = window))
            RpcResult.success(null)
          })
      }
    }
    add(DockerMenuItem.Separator)
    if (container.isRunning) {
      add(DockerMenuItem.Action(id = DockerActionIds.Stop.id, name = "Stop",
                                icon = IconKeys.stop, label = container) {
        container.actionWithProgressStatus {
          // Stop sends a kill, not a graceful stop.
          jvmExecutor.killContainer(container.id)
        }
      })
    }
    // Delete is offered whatever the status.
    add(container.name.containerDeleteAction {
      container.actionWithProgressStatus {
        jvmExecutor.removeContainer(container.id)
      }
    })
  }
}

/**
 * At most one button per container: running gives Open Terminal, otherwise paused gives Unpause
 * and stopped gives Start; any other status yields an empty list.
 */
private fun containerControlActions(container: DockerContainer, engine: DockerEngine): List<DockerNodeControlAction<*>> =
  buildList {
    if (container.isRunning) {
      add(DockerNodeControlAction(IconKeys.terminal, "Open Terminal", container) {
        // In the shell line, if /bin/bash exists it runs, and "|| exit 0" turns a nonzero bash
        // exit into 0 so sh does not start after bash ends; if the test fails, /bin/sh runs
        // instead.
        val commandName = "Terminal: ${container.name}"
        // prefers bash when the image has it, otherwise falls back to sh
        runDockerProcess(commandName, engine.execService,
                         args = listOf("exec", "-it", container.id, "/bin/sh", "-c",
                                       "[ -e /bin/bash ] && (/bin/bash || exit 0) || /bin/sh"))
          .mapError { it.asDockerError() }
          .disposeOnFinish()
      })
    }
    else if (container.status == DockerContainerStatus.PAUSED) {
      add(DockerNodeControlAction(icon = IconKeys.run, tooltip = "Unpause") { container.unpause(engine) })
    }
    else if (container.status == DockerContainerStatus.STOPPED) {
      add(DockerNodeControlAction(icon = IconKeys.run, tooltip = "Start") { container.start(engine) })
    }
  }

/**
 * Adds the inject item to the menu being built; the action launches injectFleetSaga in the given
 * plugin scope and returns success(Unit) itself, so its result does not reflect the saga's
 * outcome.
 */
private fun MutableList<DockerMenuItem>.addInjectFleetIntoContainer(container: DockerContainer,
                                                                    engine: DockerEngine,
                                                                    scope: PluginScope) {
  add(DockerMenuItem.Action(id = DockerActionIds.InjectFleet.id,
                            name = "Inject Fleet into Container",
                            label = container) {
    scope.saga {
      injectFleetSaga(container)
    }
    RpcResult.success(Unit)
  })
}

/**
 * Lays out one row per node: status badge with tooltip, a 4 dp gap, the highlighted name, then
 * port links for running containers.
 */
private fun NoriaContext.renderInfo(
  opts: TreeItemOpts,
  colors: ItemCellColors,
  container: DockerContainer,
  engine: DockerEngine
) {
  // Shifts the row outward by 2 dp at its start edge.
  Row(modifier = Modifier.outset(start = 2.dp)) {
    // The status info supplies the badge text and tooltip, and its colour is resolved against the
    // cell's current colours.
    val info = container.status.info
    withTooltip(info.tooltip) {
      BasicText(
        info.text,
        style = noriaNoLineHeightTextStyle().copy(color = Color(info.getUiColor(colors)))
      )
    }
    Spacer(Modifier.width(4.dp))
    // The tree's filter matcher marks the matching parts of the name, drawn in the cell's text
    // colour.
    UiText(
      text = buildStringWithMatcher(container.name, opts.matcher, color = colors.text),
      style = NoriaParagraphStyle.multiline
    )

    // Ports are drawn only for running containers.
    if (container.isRunning) {
      renderPorts(container, engine)
    }
  }
}

@Composable
private fun NoriaContext.renderPorts(container: DockerContainer, engine: DockerEngine) {
  Spacer(Modifier.width(4.dp))
  // Each port is wrapped in scope(port), so every link's subtree is keyed by its port value.
  container.ports.forEach { port ->
    scope(port) {
      withTooltip("Open in browser") {
        // Window manager and plugin scope are read during composition and captured by the click
        // handler, which runs outside it.
        val windowManager = LocalWindowManager.current
        val pluginScope = LocalPluginScope.current
        // The link label is the port prefixed with a colon, e.g. ":8080" for port 8080.
        Link(":$port") {
          portLinkAction(pluginScope, container, engine, port, windowManager)
        }
      }
      Spacer(Modifier.width(4.dp))
    }
  }
}
