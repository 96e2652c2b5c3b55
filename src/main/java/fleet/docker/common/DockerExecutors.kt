/*
 * Finds the docker executable from settings and starts it on an ExecService's host as an
 * ExecApiProcess. spawn creates the four stream channels, passes them to exec with the absolute
 * path of the current directory, and wraps the result. A failed exec still returns a process: it
 * has already exited with code 127 and carries the error text on stderr, so callers read the
 * outcome the same way in both cases. Every getDockerExecutor function and dockerExecutor property
 * builds a new ExecServiceDockerExecutor around an ExecService.
 */
package fleet.docker.common

import fleet.api.ExitStatus
import fleet.api.Pty
import fleet.api.RpcResult
import fleet.api.exec.ExecApiProcess
import fleet.api.message
import fleet.common.ExecService
import fleet.common.settings.querySettingsKey
import fleet.rpc.core.Blob
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel

/** The docker executable configured by [DockerSettingsKeys.dockerExecutable], else "docker". */
suspend fun dockerExe(execService: ExecService): String =
  querySettingsKey(DockerSettingsKeys.dockerExecutable).takeIf { it.isNotBlank() } ?: "docker"

/** Starts [executable] on the service's host; a spawn error gives exit code 127 with the error on stderr. */
internal suspend fun ExecService.spawn(executable: String, args: List<String>, pty: Pty? = null): ExecApiProcess {
  // The channels are unbounded, so the trySend on the failure path cannot fail for lack of room.
  val stdin = Channel<Blob>(Channel.UNLIMITED)
  val stdout = Channel<Blob>(Channel.UNLIMITED)
  val stderr = Channel<Blob>(Channel.UNLIMITED)
  val control = Channel<Blob>(Channel.UNLIMITED)
  return when (val r = exec(executable, args, File(".").absolutePath, null, stdin, control, stdout, stderr, pty)) {
    is RpcResult.Success -> ExecApiProcess(r.value.pid, stdin, stdout, stderr, control, r.value.exitCode, pty != null)
    is RpcResult.Failure -> {
      stderr.trySend(Blob(r.error.message().toByteArray()))
      // Closing both output channels after the send lets readers such as output() drain the error
      // text and then reach end of stream instead of waiting.
      stdout.close()
      stderr.close()
      // The pid is null and the exit status is already complete. The worker's engineError reads
      // code 127 with empty stdout as a missing executable.
      ExecApiProcess(null, stdin, stdout, stderr, control, CompletableDeferred(ExitStatus.ExitCode(127)), false)
    }
  }
}

private class ExecServiceDockerExecutor(val execService: ExecService) : DockerProcessExecutor {
  /**
   * The executable is looked up again on every call, so a changed setting takes effect for the
   * next process.
   */
  override suspend fun process(args: Array<String>, pty: Pty?): ExecApiProcess =
    execService.spawn(dockerExe(execService), args.toList(), pty)
}

fun getDockerExecutor(execService: ExecService): DockerProcessExecutor = ExecServiceDockerExecutor(execService)

fun DockerEngine.getDockerExecutor(): DockerProcessExecutor = getDockerExecutor(execService)

val ExecService.dockerExecutor: DockerProcessExecutor
  /**
   * Without these JvmNames, each getter would have the same JVM signature as the getDockerExecutor
   * function for its receiver type.
   */
  @JvmName("dockerExecutorOfExecService") get() = getDockerExecutor(this)

val DockerEngine.dockerExecutor: DockerProcessExecutor
  @JvmName("dockerExecutorOfEngine") get() = getDockerExecutor(execService)
