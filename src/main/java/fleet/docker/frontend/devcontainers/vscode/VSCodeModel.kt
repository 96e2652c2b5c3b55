/*
 * Reads the supported part of devcontainer.json and carries it through an image build. VSCodeModel
 * is the parsed file, with port lists made lenient by LenientStrings. BuildContext bundles the
 * services, executors, paths and argument lists a build needs, and is passed to the image build
 * and to cleanup of the temporary Dockerfile. The other functions forward to action objects:
 * gutter widget registration, the SSH connection dialog, building an image with a client, and
 * deleting the temporary Dockerfile.
 */
package fleet.docker.frontend.devcontainers.vscode

import andel.lines.GutterWidget
import com.github.dockerjava.api.DockerClient
import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.common.ExecService
import fleet.common.FsService
import fleet.common.SimpleProgressProvider
import fleet.docker.common.DockerProcessExecutor
import fleet.docker.frontend.DockerPlugin
import fleet.docker.frontend.components.DialogWithPromise
import fleet.docker.frontend.ssh.DockerSSHConnectionDialog
import fleet.docker.frontend.ssh.SshConnectionSettings
import fleet.docker.frontend.ssh.SshExecutor
import fleet.frontend.devcontainer.DevContainerContext
import fleet.frontend.devcontainer.DevContainerService
import fleet.frontend.document.DocumentMarkupEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.findPluginScope
import fleet.util.logging.KLogger
import fleet.util.logging.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonIgnoreUnknownKeys
import kotlinx.serialization.json.JsonTransformingSerializer

internal object VSCodeDevcontainersSupport {
  /**
   * Logger shared by the devcontainer support code.
   */
  val logger: KLogger = logger<VSCodeDevcontainersSupport>()
}

// The part of devcontainer.json this support reads; any other key is skipped.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonIgnoreUnknownKeys
internal data class VSCodeModel(
  val name: String? = null,
  val build: Build? = null,
  val dockerFile: String? = null,
  val image: String? = null,
  val containerEnv: Map<String, String>? = null,
  @Serializable(with = LenientStrings::class) val appPort: List<String>? = null,
  val containerUser: String? = null,
  val privileged: Boolean? = null,
  val securityOpt: List<String>? = null,
  @Serializable(with = LenientStrings::class) val forwardPorts: List<String>? = null,
  val shutdownAction: ShutdownAction? = null,
) {
  /**
   * The build section of devcontainer.json; its unknown keys are skipped as well.
   */
  @OptIn(ExperimentalSerializationApi::class)
  @Serializable
  @JsonIgnoreUnknownKeys
  data class Build(val dockerfile: String? = null, val args: Map<String, String>? = null)
}

// Ports may be written as numbers or strings ([3000, "8080:80"]); a single value counts as a one-element list.
internal object LenientStrings : JsonTransformingSerializer<List<String>>(ListSerializer(String.serializer())) {
  /**
   * A non-array value is first wrapped, so appPort: 3000 becomes [3000]; then every element goes
   * through asJsonString before the string-list serializer decodes it.
   */
  override fun transformDeserialize(element: JsonElement): JsonElement =
    JsonArray((element as? JsonArray ?: JsonArray(listOf(element))).map { it.asJsonString() })
}

/**
 * The constant names are the JSON values themselves; this enum is separate from the connector's
 * STOP/NONE ShutdownAction.
 */
@Serializable
internal enum class ShutdownAction { none, stopCompose, stopContainer }

/**
 * Both SSH values are nullable; buildArgs, runArgs and runCmd are separate lists for the build and
 * run steps, and runCmd may be null.
 */
internal class BuildContext(
  val fsService: FsService,
  val execService: ExecService,
  val executor: DockerProcessExecutor,
  val sshExecutor: SshExecutor?,
  val scope: PluginScope,
  val workdir: FileAddress,
  val project: FileAddress,
  val model: VSCodeModel,
  val projectPath: DevContainerContext.ContainerPath,
  val sshConnectionSettings: SshConnectionSettings?,
  val uploadUnpublishBuild: Boolean,
  val buildArgs: List<String>,
  val runArgs: List<String>,
  val runCmd: List<String>?,
)

/**
 * A marker object with no members of its own, used to register the devcontainer gutter widget.
 */
internal object DockerVSCodeDevcontainerWidget : GutterWidget

/**
 * Registers widgets only when the document has a media type; otherwise nothing is registered and
 * the result is null.
 */
internal suspend fun DocumentMarkupEntity.addGutterWidget(widget: DockerVSCodeDevcontainerWidget) = coroutineScope {
  document.mediaType?.let { RegisterGutterWidgetsAction(it)(this, this@addGutterWidget) }
}

// Null when the dialog is closed without a tested connection.
internal suspend fun requestSshConnectionSettings(): SshConnectionSettings? =
  with(DialogWithPromise) { DockerSSHConnectionDialog::class.show(findPluginScope(DockerPlugin)) }

/**
 * Runs BuildImageAction in this coroutine scope with the given progress and returns the String
 * that action produces.
 */
internal suspend fun CoroutineScope.buildImageWithClient(
  dockerClient: DockerClient,
  dockerfile: ProtocolPath,
  buildContext: BuildContext,
  imageTag: String,
  listener: DevContainerService.Listener,
  progress: SimpleProgressProvider,
): String = BuildImageAction(dockerClient, dockerfile, buildContext, imageTag, listener)(this, progress)

/**
 * Deletes the temporary Dockerfile through DeleteTempDockerfileAction and returns its result, so
 * an IOError comes back as a failure value.
 */
internal suspend fun BuildContext.cleanup(tempDockerfileName: ProtocolPath): RpcResult<Unit, IOError> = coroutineScope {
  DeleteTempDockerfileAction(this@cleanup, tempDockerfileName)(this)
}
