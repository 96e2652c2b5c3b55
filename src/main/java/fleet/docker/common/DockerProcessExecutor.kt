package fleet.docker.common

import fleet.api.ExitStatus
import fleet.api.ProtocolPath
import fleet.api.Pty
import fleet.api.RpcResult
import fleet.api.exec.ExecApiProcess
import fleet.docker.protocol.DockerError
import fleet.rpc.core.Blob
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Runs the docker executable with the given arguments (the implementation adds the executable). */
interface DockerProcessExecutor {
  suspend fun process(args: Array<String>, pty: Pty? = null): ExecApiProcess
}

/** Exit code (null for a signal), stdout and stderr of a finished process. */
internal class ProcessOutput(val code: Int?, val out: String, val err: String) {
  fun <T> toResult(transform: (String) -> T): RpcResult<T, DockerError> =
    if (code == 0) RpcResult.success(transform(out))
    else RpcResult.failure(DockerError.GenericError(err.trim().ifEmpty { "exit code $code" }))
}

private fun CoroutineScope.drain(ch: ReceiveChannel<Blob>): Deferred<String> = async {
  val bytes = ByteArrayOutputStream()
  for (blob in ch) bytes.write(blob.bytes)
  bytes.toString(Charsets.UTF_8)
}

/** Waits for the exit, collecting stdout and stderr while the process runs. */
internal suspend fun ExecApiProcess.output(): ProcessOutput = coroutineScope {
  val out = drain(stdout)
  val err = drain(stderr)
  val status = exitStatus.await()
  // The output channels close at EOF; a child holding them open must not block the result.
  suspend fun Deferred<String>.text() = withTimeoutOrNull(10_000) { await() } ?: "".also { cancel() }
  ProcessOutput((status as? ExitStatus.ExitCode)?.code, out.text(), err.text())
}

/** A process started by [exec] or [execSh]. */
class DockerExecProcess(val process: ExecApiProcess) : AutoCloseable {
  val stdout: ReceiveChannel<Blob> get() = process.stdout
  val stderr: ReceiveChannel<Blob> get() = process.stderr
  val exitStatus: Deferred<ExitStatus> get() = process.exitStatus
  override fun close() = process.close()

  /** Waits for the exit: code 0 gives Success(transform(stdout)), else Failure(stderr). */
  suspend fun <T> toResult(transform: (String) -> T): RpcResult<T, DockerError> = process.output().toResult(transform)
}

suspend fun DockerExecProcess.await(): RpcResult<Unit, DockerError> = toResult { }

internal suspend fun DockerProcessExecutor.run(vararg args: String): ProcessOutput = process(arrayOf(*args), null).output()

private suspend fun DockerProcessExecutor.unit(vararg args: String): RpcResult<Unit, DockerError> = run(*args).toResult { }

private suspend fun DockerProcessExecutor.text(vararg args: String): RpcResult<String, DockerError> = run(*args).toResult { it }

/** `docker exec <id> <command...>`, not waited for. */
suspend fun DockerProcessExecutor.exec(containerId: String, vararg command: String): DockerExecProcess =
  DockerExecProcess(process(arrayOf("exec", containerId, *command), null))

@JvmName("execArray")
suspend fun DockerProcessExecutor.exec(containerId: String, command: Array<String>): DockerExecProcess = exec(containerId, *command)

/** `docker exec [--user u] <id> sh -c "<command joined by spaces>"`, so shell operators work; not waited for. */
suspend fun DockerProcessExecutor.execSh(containerId: String, vararg command: String, user: String? = null): DockerExecProcess {
  val userArgs = if (user != null) arrayOf("--user", user) else emptyArray()
  return DockerExecProcess(process(arrayOf("exec", *userArgs, containerId, "sh", "-c", command.joinToString(" ")), null))
}

suspend fun DockerProcessExecutor.mkdir(containerId: String, path: ProtocolPath): RpcResult<Unit, DockerError> =
  unit("exec", containerId, "mkdir", "-p", path.joinToString())

/** `docker cp <from> <id>:<to>`; [from] is on the docker host. */
suspend fun DockerProcessExecutor.copyFileToContainer(containerId: String, from: ProtocolPath, to: String): RpcResult<Unit, DockerError> =
  unit("cp", from.joinToString(), "$containerId:$to")

/** Removes the container (by id or name), running or not. */
suspend fun removeContainer(executor: DockerProcessExecutor, containerId: String): RpcResult<Unit, DockerError> =
  executor.unit("rm", "-f", containerId)

@JvmName("removeContainerExt")
suspend fun DockerProcessExecutor.removeContainer(containerId: String): RpcResult<Unit, DockerError> = removeContainer(this, containerId)

private fun lastLine(out: String) = out.trim().lines().last().trim()

/** `docker run <args> <image>`, always detached; the value is the new container's full id. */
suspend fun runImage(executor: DockerProcessExecutor, image: String, args: List<String>): RpcResult<String, DockerError> {
  val detach = if (args.any { it == "-d" || it == "--detach" || it.startsWith("--detach=") }) emptyList() else listOf("-d")
  return executor.run("run", *(detach + args).toTypedArray(), image).toResult(::lastLine)
}

/** `docker run <args> <image> [runCmd...]`; the value is the last line printed (the id when detached). */
suspend fun DockerProcessExecutor.runImage(image: String, args: List<String>, runCmd: List<String>?): RpcResult<String, DockerError> =
  run("run", *args.toTypedArray(), image, *runCmd.orEmpty().toTypedArray()).toResult(::lastLine)

suspend fun pullImage(executor: DockerProcessExecutor, image: String) = executor.unit("pull", image)

suspend fun pushImage(executor: DockerProcessExecutor, repository: String) = executor.unit("push", repository)

suspend fun tagImage(executor: DockerProcessExecutor, image: String, target: String) = executor.unit("tag", image, target)

suspend fun inspectImage(executor: DockerProcessExecutor, image: String) = executor.text("image", "inspect", image)

suspend fun deleteImage(executor: DockerProcessExecutor, image: String) = executor.unit("rmi", image)

suspend fun startContainer(executor: DockerProcessExecutor, containerId: String) = executor.unit("start", containerId)

/** `docker attach <id>`: waits until the container stops; the value is its output. */
suspend fun attachToContainer(executor: DockerProcessExecutor, containerId: String) = executor.text("attach", containerId)

suspend fun DockerProcessExecutor.restartContainer(id: String) = unit("restart", id)

suspend fun DockerProcessExecutor.pauseContainer(id: String) = unit("pause", id)

suspend fun DockerProcessExecutor.unpauseContainer(id: String) = unit("unpause", id)

suspend fun DockerProcessExecutor.killContainer(id: String) = unit("kill", id)

suspend fun DockerProcessExecutor.inspectContainer(id: String) = text("container", "inspect", id)

/** One line of `docker ps --format {{json .}}`. */
class DockerRawContainer(val id: String, val names: String, val state: String, val ports: String)

internal fun jsonLines(out: String): List<JsonObject> =
  out.lines().filter { it.isNotBlank() }.map { Json.parseToJsonElement(it).jsonObject }

internal fun JsonObject.str(key: String): String = this[key]?.jsonPrimitive?.content ?: ""

internal fun parseContainers(out: String): List<DockerRawContainer> = jsonLines(out).map {
  DockerRawContainer(it.str("ID"), it.str("Names"), it.str("State"), it.str("Ports"))
}

/** All containers, stopped ones included. */
suspend fun dockerRawContainersList(executor: DockerProcessExecutor): RpcResult<List<DockerRawContainer>, DockerError> =
  executor.run("ps", "--all", "--no-trunc", "--format", "{{json .}}").toResult(::parseContainers)
