// Stand-in for the host's process API: a started process with its channels and exit status.
package fleet.api.exec

import fleet.api.*
import fleet.common.*
import fleet.rpc.core.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.*

open class ExecApiProcess(
  val pid: Long?,
  val stdin: SendChannel<Blob>,
  val stdout: ReceiveChannel<Blob>,
  val stderr: ReceiveChannel<Blob>,
  val control: SendChannel<Blob>,
  val exitStatus: Deferred<ExitStatus>,
  val pty: Boolean,
) : AutoCloseable {
  suspend fun waitFor(): ExitStatus = exitStatus.await()

  /** Kills the process (and its children) and closes its channels. */
  override fun close() {
    pid?.let { ProcessHandle.of(it).ifPresent { h -> h.descendants().forEach { d -> d.destroy() }; h.destroy() } }
    stdin.close()
    control.close()
    stdout.cancel()
    stderr.cancel()
  }
}

class Boot {
  var workingDirectory: String? = null
}

/** Starts [executable] directly (no shell) on the service's host; does not wait. A spawn error gives exit code 127 and the error on stderr. */
suspend fun ExecService.process(executable: String, vararg args: String, boot: Boot.() -> Unit = {}): ExecApiProcess {
  val b = Boot().apply(boot)
  val ch = List(4) { Channel<Blob>(Channel.UNLIMITED) }
  val (stdin, control, stdout, stderr) = ch
  return when (val r = exec(executable, args.toList(), b.workingDirectory ?: System.getProperty("user.dir"), null, stdin, control, stdout, stderr, null)) {
    is RpcResult.Success -> ExecApiProcess(r.value.pid, stdin, stdout, stderr, control, r.value.exitCode, false)
    is RpcResult.Failure -> {
      stderr.trySend(Blob(r.error.text.toByteArray()))
      stdout.close()
      stderr.close()
      ExecApiProcess(null, stdin, stdout, stderr, control, CompletableDeferred(ExitStatus.ExitCode(127)), false)
    }
  }
}

suspend fun ExecService.process(command: List<String>, boot: Boot.() -> Unit = {}): ExecApiProcess =
  process(command.first(), *command.drop(1).toTypedArray(), boot = boot)
