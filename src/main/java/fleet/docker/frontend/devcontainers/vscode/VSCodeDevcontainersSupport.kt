/*
 * Adds support for VS Code devcontainer.json files. Such files get their own media type and a
 * gutter icon whose popup lets the user start the container locally or over SSH, and the same
 * steps are also offered as a DevContainerService. Both entry points read the model and assemble a
 * BuildContext of file, exec, Docker and optional SSH services. They then build an image from a
 * temporary Dockerfile, run a container with options taken from the model, check git and copy
 * allowed git settings into it, and launch a Fleet workspace there. Errors travel as Result values
 * and end as notifications and log warnings.
 */
package fleet.docker.frontend.devcontainers.vscode

import andel.lines.GutterWidget
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpOffset
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.Root
import fleet.api.RpcResult
import fleet.api.WorkspaceId
import fleet.api.createFileThrowing
import fleet.api.name
import fleet.api.parent
import fleet.api.readFile
import fleet.api.readFileAndUnwrap
import fleet.api.workspace.document.LanguageId
import fleet.api.workspace.document.MediaType
import fleet.common.ExecService
import fleet.common.fs.execService
import fleet.common.fs.fsService
import fleet.common.language.FileNameMatcher
import fleet.common.withProgress
import fleet.compose.theme.components.withTooltip
import fleet.dock.api.DockPaths
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipScope
import fleet.dock.connectors.DockPathKeys
import fleet.docker.common.DockerProcessExecutor
import fleet.docker.common.await
import fleet.docker.common.client.execOnIO
import fleet.docker.common.dockerExecutor
import fleet.docker.common.dockerRawContainersList
import fleet.docker.common.exec
import fleet.docker.common.removeContainer
import fleet.docker.common.runImage
import fleet.docker.frontend.connector.FLEET_SUPERVISOR_INTERNAL_CACHE_DIR
import fleet.docker.frontend.connector.FLEET_SUPERVISOR_INTERNAL_XDG_CACHE_DIR
import fleet.docker.frontend.connector.FLEET_SUPERVISOR_UPLOADS_DIR
import fleet.docker.frontend.connector.OpenDockerContainerRequest
import fleet.docker.frontend.connector.createErrorNotification
import fleet.docker.frontend.connector.launchWorkspace
import fleet.docker.frontend.ssh.SshConnectionSettings
import fleet.docker.frontend.ssh.SshExecutor
import fleet.docker.frontend.ssh.asDockerExecutor
import fleet.docker.frontend.ssh.mkdir
import fleet.docker.frontend.utils.await
import fleet.docker.frontend.utils.fixedCreateDockerClient
import fleet.docker.frontend.utils.getGitConfig
import fleet.docker.frontend.utils.logWarnOnFailure
import fleet.docker.frontend.utils.rsync
import fleet.frontend.devcontainer.DevContainerContext
import fleet.frontend.devcontainer.DevContainerService
import fleet.frontend.devcontainer.DevContainerSupportEntity
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.gutterWidgetRenderer
import fleet.frontend.icons.IconKeys
import fleet.frontend.language.registerMediaType
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.layout.showAlertDialog
import fleet.frontend.localPluginScope
import fleet.frontend.ui.editor.EditorEntityKey
import fleet.frontend.ui.editor.FileAddressEditorDataKey
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.saga
import fleet.kernel.waitForNotNullWithTimeout
import fleet.preferences.isFleetUnpublishedBuild
import fleet.util.UID
import fleet.util.async.catching
import fleet.util.openmap.BoundedOpenMap
import fleet.util.serialization.DefaultJson
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import noria.NoriaContext
import noria.lens
import noria.model.CommonTrigger
import noria.model.Propagate
import noria.model.performAction
import noria.state
import noria.ui.components.editor.EditorData
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.listModel
import noria.ui.components.list.listView
import noria.ui.components.text
import noria.ui.components.withCloseablePopup
import noria.ui.core.AlertDialogAction
import noria.ui.core.AlertDialogActionType

/**
 * Top-level directory in the container that holds a copied project, e.g. project demo ends up in
 * /fleet_workspace/demo.
 */
private const val FLEET_WORKSPACE_DIR = "fleet_workspace"

fun ContributionScope.registerVSCodeDevcontainersSupport() {
  val mediaType = MediaType("application", "json5", "devcontainer")
  registerMediaType(
    arrayOf<FileNameMatcher>(FileNameMatcher.Name("devcontainer.json")),
    mediaType,
    LanguageId("Json"),
    IconKeys.FileTypes.docker,
    "Dev Container",
    "json",
    0
  )

  worker("vs code gutter applier worker") {
    // Only documents with the devcontainer media type get the widget, so other JSON files show no
    // icon.
    launchOnEachEntity(DocumentMarkupEntity::class) { markup ->
      if (markup.document.mediaType == mediaType) {
        markup.addGutterWidget(DockerVSCodeDevcontainerWidget)
      }
    }
  }
  gutterWidgetRenderer(DockerVSCodeDevcontainerWidget::class) { gutterWidget, offset, editorData ->
    render(gutterWidget, offset, editorData)
  }
  // The service path has no name-clash check or dialog. It always builds without SSH settings,
  // tags the image fleet-<project dir name> and returns the container id, and mapCatching turns
  // anything thrown in these steps into a failed Result.
  new(DevContainerSupportEntity) { builder ->
    builder[DevContainerSupportEntity.serviceAttr] = DevContainerService { context, file, listener ->
      readModel(file).mapCatching { model ->
        val buildCtx = context.createContext(file.parent()!!, model = model)
        val imageTag = "fleet-${context.projectDir.name}"
        buildCtx.buildImage(imageTag, listener)
        val containerId = buildCtx.runContainer(listener, imageTag)
        buildCtx.launchFleet(containerId, listener)
        containerId
      }
    }
  }
}

@Composable
internal fun NoriaContext.render(
  gutterWidget: GutterWidget,
  offset: Long,
  editorData: BoundedOpenMap<EditorData, Any?>,
) {
  // The workdir is the directory holding devcontainer.json and the project dir is one level above
  // it, e.g. /p/demo/.devcontainer/devcontainer.json gives /p/demo/.devcontainer and /p/demo.
  val editor = editorData[EditorEntityKey]!!
  val workdirAddress = editorData[FileAddressEditorDataKey]!!.parent()!!
  val projectDir = workdirAddress.parent()!!
  // Null (NoPopupOrigin) or DpOffset.Zero means the popup is closed. The lens maps Zero to null on read and null back to
  // Zero on write.
  val popupOriginState = state(NoPopupOrigin)
  // comment lines are dropped so that the JSON parser accepts the file
  val text = editor.document.text.lines().filter {
    // The kept lines are joined with no separator, which JSON accepts because newlines are only
    // whitespace between tokens.
    !it.toString().trim().startsWith("//")
  }.joinToString("")

  val json = Json(builderAction = JsonSettings)

  // When parsing fails nothing is drawn, so an invalid file shows no icon.
  runCatching {
    json.decodeFromString(VSCodeModel.serializer(), text)
  }.onSuccess { model ->
    withTooltip("Create Devcontainer") {
      TooltipIconContent(popupOriginState)(this)
      val popupOrigin = lens(popupOriginState,
                             { _, origin -> origin.takeIf { it != DpOffset.Zero } },
                             { _, origin -> origin ?: DpOffset.Zero })
      // Closing the popup writes Zero back, which the lens reads as null, so the popup stays
      // hidden until the icon sets a new origin.
      withCloseablePopup(popupOrigin, ChooserPopupContent(model, workdirAddress, projectDir)) {
        popupOriginState.update { DpOffset.Zero }
      }
    }
  }
}

@Composable
internal fun NoriaContext.showChooser(model: VSCodeModel, workdir: FileAddress, projectDir: FileAddress) {
  val runLocally = "Locally"
  val runViaSsh = "Via SSH"
  val pluginScope = localPluginScope.current
  // Choosing an item first closes the popup, then starts the container in a saga on the plugin
  // scope rather than inside the popup's composition.
  val listModel = listModel(
    listOf(runLocally, runViaSsh),
    options = ListViewOptions(true, false, false, true),
    onAction = { elements ->
      val option = elements.singleOrNull() ?: return@listModel Propagate.STOP
      actionContext.performAction(CommonTrigger.ClosePopup)
      pluginScope.saga {
        val sshConnectionSettings = when (option) {
          runLocally -> null
          // For SSH the user is asked for connection settings, and a null answer ends the saga
          // without starting anything.
          runViaSsh -> requestSshConnectionSettings() ?: return@saga
          else -> return@saga
        }
        startDevcontainer(pluginScope, model, workdir, projectDir, sshConnectionSettings).notifyOnFailure()
      }
      Propagate.STOP
    }
  ) { item, _ ->
    text(item)
  }
  listView(listModel, requestFocus = true)
}

/**
 * Yields success with the container id, success with null when the user declines to remove a
 * clashing container, or a failure for anything thrown inside catching.
 */
internal suspend fun startDevcontainer(pluginScope: PluginScope,
                                      model: VSCodeModel,
                                      workdir: FileAddress,
                                      projectDir: FileAddress,
                                      sshConnectionSettings: SshConnectionSettings? = null,
                                      devContainerListener: DevContainerService.Listener = DevContainerService.Listener.Empty): Result<String?> =
  catching {
    // The project dir is passed twice, and the project is copied into the image at
    // /fleet_workspace/<project name> rather than mounted.
    val cfg = DevContainerContext(pluginScope,
                                  projectDir,
                                  projectDir,
                                  DevContainerContext.ContainerPath.Copy("/$FLEET_WORKSPACE_DIR/${projectDir.name}"))

    val buildCtx = cfg.createContext(workdir, sshConnectionSettings, uploadUnpublishBuild = true, model)
    // Docker lists names with a leading slash, e.g. /api, so the slash is stripped before
    // comparing with model.name.
    val containers = dockerRawContainersList(buildCtx.executor).getOrThrow().map { it.names.removePrefix("/") }
    // With name "api" the image is "fleet-image-api" and the container "api" (the --name of the run). Without a
    // name the image is "fleet-demo" for project "demo" and Docker names the container, so no name can clash.
    val imageTag = model.name?.let { "fleet-image-$it" } ?: "fleet-${projectDir.name}"
    val expectedContainerName = model.name
    if (expectedContainerName != null && containers.contains(expectedContainerName)) {
      val result = showAlertDialog(
        "Docker",
        "Container with name ${model.name} already exists. Do you want to remove the container and continue?",
        lastFocusedWindow(),
        arrayOf(AlertDialogAction.Cancel("Cancel"), AlertDialogAction.Confirm("Remove & Continue"))
      )
      if (result.type != AlertDialogActionType.Confirm) {
        return@catching null
      } else {
        // Removal happens before the build, so a later build failure still leaves the old
        // container removed.
        removeContainer(buildCtx.executor, expectedContainerName)
      }
    }
    buildCtx.buildImage(imageTag, devContainerListener)
    val containerId = buildCtx.runContainer(devContainerListener, imageTag)
    buildCtx.launchFleet(containerId, devContainerListener)
    return@catching containerId
  }

/**
 * Writes a uniquely named temporary Dockerfile into the workdir, builds it through a Docker client
 * and deletes the file afterwards, even on failure or cancellation.
 */
internal suspend fun BuildContext.buildImage(
  imageTag: String,
  listener: DevContainerService.Listener = DevContainerService.Listener.Empty,
): String {
  val tempDockerfileName = workdir.path.child("Dockerfile-${UID.random()}")
  // build.dockerfile takes precedence over the top-level dockerFile, and the path is resolved
  // against the workdir. With neither, model.image becomes the base, and with none of the three
  // the build fails.
  val dockerfileFromModel = model.build?.dockerfile ?: model.dockerFile
  val dockerFileContent = when {
    dockerfileFromModel != null -> {
      val inputDockerFileContent = fsService.readFile(workdir.path.child(dockerfileFromModel)).getOrThrow()
      // trimIndent drops the blank first and last lines, leaving "\nCOPY <src> <dst>". The leading
      // newline puts COPY on its own line even when the user's Dockerfile has no trailing newline.
      // For a Volume path dockerCmd is "", so only blank lines are appended.
      val dockerCmdBytes = """
      
      ${projectPath.dockerCmd(".")}
    """.trimIndent().toByteArray()
      inputDockerFileContent + dockerCmdBytes
    }
    // For example, image ubuntu with a copy path /fleet_workspace/demo gives FROM ubuntu followed
    // by COPY . /fleet_workspace/demo.
    model.image != null -> {
      """
      FROM ${model.image}
      ${projectPath.dockerCmd(".")}
    """.trimIndent().toByteArray()
    }
    else -> error("Any build argument not specified")
  }
  // The file is created before the try, so a failed write leaves nothing to remove, and from here
  // on the finally deletes it.
  fsService.createFileThrowing(tempDockerfileName, dockerFileContent)
  return coroutineScope {
    try {
      val dockerClient = fixedCreateDockerClient(execService, sshConnectionSettings)
      // use closes the client after the build, whether it returns or throws.
      dockerClient.use {
        withProgress("Building Image\u2026") {
          buildImageWithClient(dockerClient = dockerClient,
                               dockerfile = tempDockerfileName,
                               buildContext = this@buildImage,
                               imageTag = imageTag,
                               listener = listener,
                               progress = it)
        }
      }
    } finally {
      // NonCancellable lets the cleanup suspend and finish even when the build was cancelled.
      withContext(NonCancellable) {
        cleanup(tempDockerfileName)
      }
    }
  }
}

/**
 * Adds a bind mount and XDG_CACHE_HOME only for unpublished builds with upload enabled. Otherwise,
 * or when the coroutine context has no usable bundled code cache path, the list stays empty.
 */
private suspend fun buildAdditionalArgs(sshConnectionSettings: SshConnectionSettings?,
                                        sshExecutor: SshExecutor?,
                                        execService: ExecService,
                                        uploadUnpublishBuild: Boolean): List<String> = buildList {
  if (uploadUnpublishBuild && isFleetUnpublishedBuild) {
    withProgress("Preparing environment") {
      val sourceCodeCache: ProtocolPath = coroutineContext[DockPaths]?.getPath(DockPathKeys.bundledCodeCachePath)?.let {
        ProtocolPath.ofOrNull(it.toString())
      } ?: return@withProgress

      // Over SSH the cache is first copied into the remote uploads dir, and that remote dir then
      // serves as the mount source instead of the local path.
      val uploadDest = if (sshConnectionSettings != null && sshExecutor != null) {
        sshExecutor.mkdir(FLEET_SUPERVISOR_UPLOADS_DIR).await()
        execService.rsync(sshConnectionSettings, sourceCodeCache, FLEET_SUPERVISOR_UPLOADS_DIR).await()
        FLEET_SUPERVISOR_UPLOADS_DIR
      }
      else {
        // when there is no SSH `sourceCodeCache` MUST be on the same machine
        sourceCodeCache
      }

      // The mount target is the supervisor's internal cache dir plus /downloaded-code-cache.
      addAll(listOf(
        "--mount",
        "type=bind,source=${uploadDest.joinToString()},target=${FLEET_SUPERVISOR_INTERNAL_CACHE_DIR.joinToString()}/downloaded-code-cache"
      ))
      addAll(listOf(
        "--env",
        "XDG_CACHE_HOME=${FLEET_SUPERVISOR_INTERNAL_XDG_CACHE_DIR.joinToString()}"
      ))
    }
  }
}

/**
 * Reports StartingContainer, then runs the image through the executor with the options from
 * configureRunCommand and runCmd. getOrThrow turns a failed run into an exception, and the
 * returned string is what launchFleet looks up as the container id.
 */
internal suspend fun BuildContext.runContainer(
  listener: DevContainerService.Listener = DevContainerService.Listener.Empty,
  imageTag: String,
): String {
  return fixedCreateDockerClient(execService, sshConnectionSettings).use {
    withProgress("Starting Image…") {
      listener.onUpdate(DevContainerService.Status.StartingContainer(imageTag))
      executor.runImage(imageTag, configureRunCommand(), runCmd)
    }.getOrThrow()
  }
}

/**
 * Options taken from the model come first and the user's runArgs follow. -d and --name are skipped
 * only when runArgs holds that flag as a separate element.
 */
private suspend fun BuildContext.configureRunCommand(): List<String> = buildList {
  if (!runArgs.contains("-a") && !runArgs.contains("--attach")) {
    add("-d")  // by default, run the container detached
  }
  add("-i") // Keep STDIN open even if not attached
  if (!runArgs.contains("--name")) {
    model.name?.let {
      addAll(listOf("--name", it))
    }
  }
  model.containerEnv?.let {
    it.forEach {
      addAll(listOf("--env", "${it.key}=${it.value}"))
    }
  }
  model.appPort?.let { portForward ->
    portForward.forEach {
      // A bare port maps the same host and container port, e.g. 3000 becomes -p 3000:3000, while
      // 8080:80 is passed unchanged.
      addAll(listOf("-p", if (":" in it) {
        it
      }
             else {
        "$it:$it"
      }))
    }
  }
  model.containerUser?.let {
    addAll(listOf("--user", it))
  }
  model.privileged?.let {
    // Only true adds --privileged, and false or null add nothing.
    if (it) {
      add("--privileged")
    }
  }
  model.securityOpt?.let {
    it.forEach {
      addAll(listOf("--security-opt", it))
    }
  }
  // A Volume path mounts the host project dir, e.g. -v /p/demo:/workspace. A Copy path needs no
  // mount because buildImage already put the files in the image.
  if (projectPath is DevContainerContext.ContainerPath.Volume) {
    addAll(listOf("-v", "${project.path.joinToString()}:${projectPath.value}"))
  }
  addAll(runArgs)

  // buildAdditionalArgs checks uploadUnpublishBuild again, together with whether this is an
  // unpublished build.
  if (uploadUnpublishBuild) {
    addAll(buildAdditionalArgs(sshConnectionSettings, sshExecutor, execService, uploadUnpublishBuild))
  }
}

/**
 * Checks that the container exists and runs, that git works in it, and copies allowed git settings
 * before handing the container to the workspace launcher. Each failed check throws.
 */
internal suspend fun BuildContext.launchFleet(containerId: String,
                                             devContainerListener: DevContainerService.Listener = DevContainerService.Listener.Empty): Deferred<ShipHandle> {
  val dockerClient = fixedCreateDockerClient(execService, sshConnectionSettings)
  val container = dockerClient.use {
    // The id is matched with contains, so a shortened id still matches the full id Docker lists.
    dockerClient.listContainersCmd().execOnIO().find {
      it.id?.contains(containerId) == true
    }
  } ?: error("Can't find container with id '$containerId'")
  // Any state other than running, such as exited, stops the launch.
  if (container.state != "running") {
    error("Unexpected container status'${container.status}', expected = 'running'")
  }
  // Check git from container terminal
  if (executor.exec(containerId, arrayOf("git", "--version")).await() !is RpcResult.Success)
    error("Can't find git in container")
  //apply git global settings from local machine
  getGitConfig(workdir, execService).forEach { (name, value) ->
    if (gitConfigAllowList.contains(name)) {
      // A failed setting only logs a warning, so it does not stop the launch.
      executor.exec(containerId, arrayOf("git", "config", "--global", name, value)).await()
        .logWarnOnFailure(VSCodeDevcontainersSupport.logger)
    }
  }

  // forwardPorts entries that are not plain integers are dropped, e.g. 3000 is kept and db:5432 is
  // not. The workspace gets a fresh random id, and its path is the container project path read as
  // a Unix path.
  val supervisorParams = OpenDockerContainerRequest(
    containerId,
    when (model.shutdownAction) {
      // Only none maps to NONE, while null, stopCompose and stopContainer all map to STOP.
      null -> fleet.docker.frontend.connector.ShutdownAction.STOP
      ShutdownAction.stopCompose -> fleet.docker.frontend.connector.ShutdownAction.STOP
      ShutdownAction.stopContainer -> fleet.docker.frontend.connector.ShutdownAction.STOP
      ShutdownAction.none -> fleet.docker.frontend.connector.ShutdownAction.NONE
    },
    model.forwardPorts?.mapNotNull { it.toIntOrNull() } ?: emptyList(),
    sshConnectionSettings,
    WorkspaceId(UID.random()),
    ProtocolPath(Root.Unix, ProtocolPath.toComponents(projectPath.value))
  )
  devContainerListener.onUpdate(DevContainerService.Status.ShippingFleet)
  // ShipScope must be present in the coroutine context, otherwise the !! throws.
  val shipScope = currentCoroutineContext()[ShipScope]!!
  return supervisorParams.launchWorkspace(shipScope)
}

// host git settings that are copied into the container
private val gitConfigAllowList = setOf(
  "user.name",
  "user.email",
  "core.autocrlf"
)

/**
 * Only decoding is inside catching, while the service wait and the file read run before it. Unlike
 * render, the text is decoded as read with DefaultJson, so comment lines are not stripped.
 */
internal suspend fun readModel(file: FileAddress): Result<VSCodeModel> =
  String(waitForNotNullWithTimeout { file.fsService() }.readFileAndUnwrap(file.path)).let { fileText ->
    catching {
      DefaultJson.decodeFromString(VSCodeModel.serializer(), fileText)
    }
  }

/**
 * Waits for the file and exec services of the workdir's host and picks a Docker executor, over SSH
 * when settings are given and local otherwise. It copies the scope, project dir, container path
 * and Docker build and run arguments from this context into the BuildContext.
 */
internal suspend fun DevContainerContext.createContext(workdir: FileAddress,
                                                      sshConnectionSettings: SshConnectionSettings? = null,
                                                      uploadUnpublishBuild: Boolean = true,
                                                      model: VSCodeModel): BuildContext {
  val fsService = waitForNotNullWithTimeout { workdir.hostId.fsService() }
  val execService = waitForNotNullWithTimeout { workdir.execService() }
  val executor = dockerExecutorWithTimeout(workdir, scope, sshConnectionSettings)
  // With SSH settings a second SshExecutor is made here, besides the one the Docker executor
  // wraps. Without them it stays null, which makes buildAdditionalArgs mount the local cache.
  val sshExecutorOrNull = sshConnectionSettings?.let { sshExecutor(workdir, sshConnectionSettings, scope) }
  return BuildContext(
    fsService,
    execService,
    executor,
    sshExecutorOrNull,
    scope,
    workdir,
    projectDir,
    model,
    containerPath,
    sshConnectionSettings,
    uploadUnpublishBuild,
    dockerBuildArgs,
    dockerRunArgs,
    dockerRunCmd
  )
}

/**
 * SSH settings take precedence. Otherwise it waits, with a timeout, until the local exec service
 * offers a Docker executor.
 */
private suspend fun dockerExecutorWithTimeout(
  file: FileAddress,
  pluginScope: PluginScope,
  sshConnectionSettings: SshConnectionSettings?,
): DockerProcessExecutor {
  sshConnectionSettings?.let {
    return sshExecutor(file, sshConnectionSettings, pluginScope).asDockerExecutor()
  }
  return waitForNotNullWithTimeout { file.execService()?.dockerExecutor }
}

/**
 * Builds an SshExecutor on the file's exec service, bound to the plugin scope and the last focused
 * window.
 */
private suspend fun sshExecutor(
  file: FileAddress,
  sshConnectionSettings: SshConnectionSettings,
  pluginScope: PluginScope,
): SshExecutor {
  val service = waitForNotNullWithTimeout { file.execService() }
  return SshExecutor(
    service,
    sshConnectionSettings,
    pluginScope,
    lastFocusedWindow()
  )
}

/**
 * Does nothing on success. On failure it shows the message, or Unknown error when the message is
 * null, and logs the exception.
 */
internal suspend fun Result<*>.notifyOnFailure() {
  val ex = exceptionOrNull() ?: return
  val exMessage = ex.message ?: "Unknown error"
  createErrorNotification(exMessage)
  VSCodeDevcontainersSupport.logger.warn(ex)
}

/**
 * For example, Copy(/fleet_workspace/demo) with path . gives COPY . /fleet_workspace/demo, and any
 * other path kind gives an empty string.
 */
private fun DevContainerContext.ContainerPath.dockerCmd(path: String) =
  if (this is DevContainerContext.ContainerPath.Copy) {
    """COPY $path $value"""
  }
  else ""

/**
 * String primitives are returned as they are, and any other element becomes a string of its JSON
 * text, e.g. the number 8080 becomes the string 8080 and an object becomes its serialized form.
 */
internal fun JsonElement.asJsonString(): JsonElement {
  return if (this is JsonPrimitive && isString) {
    this
  }
  else {
    JsonPrimitive(this.toString())
  }
}
