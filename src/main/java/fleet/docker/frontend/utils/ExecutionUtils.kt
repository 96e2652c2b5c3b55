/*
 * Helpers for the Docker frontend that start coroutines in the Docker plugin's scope, run rsync
 * over SSH, build Docker clients and launch docker commands as run tasks. The RpcResult extensions
 * chain, log or peek at results carrying DockerError so callers can compose Docker steps without
 * unwrapping each one. runDockerProcess yields a RunNodeEntity, which disposeOnFinish then waits
 * on and deletes once it reaches a terminal status.
 */
package fleet.docker.frontend.utils

import com.github.dockerjava.api.DockerClient
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.exec.ExecApiProcess
import fleet.api.exec.process
import fleet.api.exitCode
import fleet.api.message
import fleet.api.readAllBytes
import fleet.common.ExecService
import fleet.common.FsService
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.topology.service
import fleet.common.topology.servingHostId
import fleet.docker.common.client.createDockerClient
import fleet.docker.common.dockerExe
import fleet.docker.common.getDockerExecutor
import fleet.docker.frontend.DockerPlugin
import fleet.docker.frontend.ssh.SshConnectionSettings
import fleet.docker.frontend.ssh.sshProcessArgs
import fleet.docker.protocol.DockerError
import fleet.frontend.currentWorkspaceIsLocal
import fleet.frontend.user.currentUser
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.saga
import fleet.kernel.waitFor
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.RunTask
import fleet.util.logging.KLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json

/**
 * Starts a saga in the Docker plugin's scope, tied to the receiver entity when one is given and
 * unattached otherwise.
 */
internal fun <T> Entity?.saga(func: suspend CoroutineScope.() -> T) {
  val pluginScope = findPluginScope(DockerPlugin)
  if (this != null) {
    pluginScope.saga(this, block = func)
  }
  else {
    pluginScope.saga(block = func)
  }
}

/**
 * Both user and identityKeyPath must be set or require throws IllegalArgumentException before any
 * process starts.
 */
internal suspend fun ExecService.rsync(sshConnectionSettings: SshConnectionSettings, from: ProtocolPath, to: ProtocolPath): ExecApiProcess {
  require(sshConnectionSettings.user != null)
  require(sshConnectionSettings.identityKeyPath != null)
  val args = buildList {
    add("-e")
    add("\"\"ssh -i ${sshConnectionSettings.identityKeyPath}\"\"")
    // Passes the identity key to the ssh transport through -e; -az asks rsync for archive mode
    // with compression.
    add("-az")
    // The trailing slash makes rsync copy the directory's contents into the target rather than
    // nesting the directory itself.
    add("${from.joinToString()}/")
    add("${sshConnectionSettings.user}@${sshConnectionSettings.hostAndPort}:${to.joinToString()}")
  }
  return process("rsync", *args.toTypedArray())
}

/**
 * Suspends until the process exits; a non-zero exit code throws IllegalStateException carrying the
 * decoded stderr text.
 */
internal suspend fun ExecApiProcess.await() {
  val exitCode = waitFor().exitCode
  if (exitCode != 0) {
    error(stderr.readAllBytes().decodeToString())
  }
}

/**
 * A failure short-circuits without calling func and is rebuilt as a failure of the new success
 * type; a success is passed to func.
 */
internal inline fun <T1, T2> RpcResult<T1, DockerError>.andThen(func: (T1) -> RpcResult<T2, DockerError>): RpcResult<T2, DockerError> {
  return when (this) {
    is RpcResult.Failure -> RpcResult.failure(error)
    is RpcResult.Success -> func(value)
  }
}

/**
 * Only failures are logged, and only when warn level is enabled; successes are ignored.
 */
internal fun <E> RpcResult<Unit, E>.logWarnOnFailure(logger: KLogger) {
  if (this is RpcResult.Failure && logger.isWarnEnabled) {
    logger.warn(error)
  }
}

/**
 * Runs func for its side effect on success and returns the same result either way, so it can sit
 * inside a chain.
 */
internal inline fun <T> RpcResult<T, DockerError>.alsoIfSuccess(func: (T) -> Unit): RpcResult<T, DockerError> {
  if (this is RpcResult.Success) {
    func(this.value)
  }
  return this
}

/**
 * Creates a Docker client. For a local workspace with SSH settings, docker is run through a local `ssh` process
 * instead of going through [ExecService].
 */
@Deprecated("Due to an error in ExecApi, we cannot use it to run processes on the SSH machine because some commands, " +
            "such as image build, which requires passing a large archived context to it, " +
            "start losing bytes, making image building impossible. Once this issue is fixed, please remove this method.")
internal suspend fun fixedCreateDockerClient(execService: ExecService, sshConnectionSettings: SshConnectionSettings?): DockerClient =
  if (sshConnectionSettings != null && currentWorkspaceIsLocal()) {
    createDockerClient(processExecutor = { args ->
      ProcessBuilder(listOf("ssh") + sshConnectionSettings.sshProcessArgs + listOf("--", sshConnectionSettings.dockerPath) + args).start()
    })
  }
  else createDockerClient(getDockerExecutor(execService))

/**
 * Waits until the node is deleted or its status is terminal, then deletes it, unless onlyIfSuccess
 * is set and the status is not SUCCEED.
 */
internal suspend fun RunNodeEntity.disposeOnFinish(onlyIfSuccess: Boolean = false) {
  waitFor {
    !exists() || status.terminal
  }
  // The wait also ends if the entity was deleted elsewhere, so the existence check guards the
  // delete.
  if (!exists()) return
  if (status != RunNodeStatus.SUCCEED && onlyIfSuccess) {
    return
  }
  sharedChange {
    delete()
  }
}

internal suspend fun <T> RpcResult<RunNodeEntity, T>.disposeOnFinish(onlyIfSuccess: Boolean = false): RpcResult<RunNodeEntity, T> {
  // Suspends only for a successful result; a failure is returned untouched.
  getOrNull()?.disposeOnFinish(onlyIfSuccess)
  return this
}

internal suspend fun runDockerProcess(
  title: String,
  execService: ExecService,
  workdir: FileAddress? = null,
  args: List<String>,
): RpcResult<RunNodeEntity, IOError> {
  // Throws if the serving host has no FsService or it has no user home, since the home is the
  // default working directory.
  val fsService: FsService = requireNotNull(execService.servingHost.service<FsService>())
  val workingDirectory = (workdir ?: FileAddress(fsService.servingHostId, requireNotNull(fsService.userHome)))
  val exe = dockerExe(execService)
  val runTask = RunTask(
    taskName = title,
    type = CommandLineTask.TYPE,
    workingDirectory = workingDirectory,
    configuration = Json.encodeToJsonElement(CommandLineTask.serializer(), CommandLineTask(exe, args)),
  )
  val requestor = currentUser()
  // Creates a visible run request owned by the current user and awaits it, which gives the run
  // node or an IOError.
  return sharedChange {
    new(RunTaskRequestEntity::class) {
      this.requestor = requestor
      this.runTask = runTask
      this.hidden = false
    }
  }.await()
}

/**
 * Keeps only the message text of the IOError.
 */
internal fun IOError.asDockerError(): DockerError = DockerError.GenericError(message())
