package fleet.docker.frontend

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookupOne
import fleet.common.ExecService
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.UiText
import fleet.docker.frontend.containers.renderDockerContainersGroup
import fleet.docker.frontend.images.renderDockerImagesGroup
import fleet.docker.protocol.DockerError
import fleet.frontend.icons.IconKeys
import fleet.frontend.isApplicationHost
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.ToolPosition
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.localPluginScope
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.viewType
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.kernel.saga
import fleet.navigation.common.api.ViewTypeId
import fleet.util.UID
import kotlinx.serialization.Serializable
import noria.NoriaContext
import noria.set
import noria.state
import noria.ui.components.split.SplitState
import noria.ui.components.split.StretchPolicy
import noria.ui.components.split.vsplit

/** The Docker tool of one exec service (the host docker runs on). */
@Serializable
data class DockerViewLocation(@Serializable(with = UID.Serializer::class) val execServiceUid: UID)

val DockerViewTypeId: ViewTypeId<DockerViewLocation> = ViewTypeId("docker")

fun ContributionScope.registerDockerView() {
  viewType(DockerViewTypeId, DockerViewLocation.serializer()) {
    displayName = "Docker"
    // The main area, so the container file views (left panel) and run views (bottom) do not hide it:
    // the docker worker runs only while this view is visible.
    defaultPosition = ToolPosition.Main
    icon = IconKeys.docker
    Open { location ->
      // One view entity per exec service; a reopened tool shows the same entity.
      val view = change {
        lookupOne(ExecService::uid, location.execServiceUid)?.let { exec ->
          lookupOne(DockerViewEntity::execApi, exec) ?: new(DockerViewEntity::class) {
            execApi = exec
            checkState = CheckState.AllInPlace
          }
        }
      }
      view?.let {
        View(view) {
          persistentLocation { location }
          header {
            displayName = "Docker"
            icon = IconKeys.docker
          }
          Renderer { renderDockerView(view) }
        }
      }
    }
  }
}

/** Opens the Docker tool for this machine's exec service, or any one if this machine has none. */
suspend fun openDockerTool() {
  val exec = byEntityType(ExecService::class).sortedByDescending { isApplicationHost(it.servingHost.hostId) }.firstOrNull()
             ?: error("No host to run Docker on")
  navigate(DockerViewTypeId, DockerViewLocation(exec.uid), ShowOpts(makeActive = true, window = lastFocusedWindow()))
}

/** While a view is Checking, the daemon check runs once and its result replaces the state. */
internal suspend fun dockerStateChecker() {
  launchOnEachEntity<DockerViewEntity> { view ->
    query { view.checkState }.collect { state ->
      if (state == CheckState.Checking) {
        val socketFile = when (val error = view.error) {
          is DockerError.SocketNotFound -> error.socketFile
          is DockerError.DaemonNotRunning -> error.socketFile
          else -> null
        }
        val result = checkDockerState(view.execApi, socketFile, lastFocusedWindow())
        change {
          if (exists(view) && view.checkState == CheckState.Checking) view.checkState = result
        }
      }
    }
  }
}

@Composable
fun NoriaContext.renderDockerView(view: DockerViewEntity) {
  when (val checkState = view.checkState) {
    CheckState.Checking -> UiText("Checking Docker…")
    CheckState.NoSocket -> UiText(view.error?.message ?: "Docker socket not found")
    is CheckState.DaemonExecutableNotFound -> UiText(checkState.text)
    is CheckState.DaemonNotRunning -> {
      val tried = state(TriedToLaunchInitial)
      val pluginScope = getCurrent(localPluginScope)
      UiText(checkState.text)
      if (read(tried)) {
        // The worker clears the error and the view turns back to AllInPlace once the daemon answers.
        UiText("Waiting for the Docker daemon…")
      }
      Button(text = checkState.actionText, onClick = {
        set(tried, true)
        pluginScope.saga { checkState.action() }
      })
    }
    CheckState.AllInPlace -> {
      val engine = lookupOne(dockerEngineExecService, view.execApi)
      if (engine == null) {
        UiText(view.error?.message ?: "Connecting to Docker…")
      }
      else {
        vsplit(
          state = DockerSplitStateInit(view)(this, SplitStateFromPolicy(StretchPolicy.Ratio(0.5f))()),
          first = { renderDockerContainersGroup(view, engine) },
          second = { renderDockerImagesGroup(view, engine) },
        )
      }
    }
  }
}
