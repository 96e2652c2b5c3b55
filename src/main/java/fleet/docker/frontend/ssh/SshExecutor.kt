/*
 * Runs commands on a remote host by spawning local ssh, scp, ls and chmod processes through
 * ExecService, and checks that a connection works. checkConnection first validates the private key
 * file (path, existence, then permissions read with ls), then runs pwd over ssh and turns a
 * nonzero exit or a signal into an error. Authenticated processes go through
 * createAuthAwareProcess, which relays the spawned stdout and stderr into fresh channels inside a
 * saga in pluginScope. A spawn failure becomes a process with no pid, exit code 127 and the error
 * text as its only stderr message.
 */
package fleet.docker.frontend.ssh

import fleet.api.ExitStatus
import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.Pty
import fleet.api.RpcResult
import fleet.api.exec.ExecApiProcess
import fleet.api.exists
import fleet.api.getExitCode
import fleet.api.isUnix
import fleet.api.message
import fleet.api.readAllBytes
import fleet.api.unwrap
import fleet.common.ExecService
import fleet.common.FsService
import fleet.common.fileAddress
import fleet.common.topology.service
import fleet.frontend.auth.AuthHelper
import fleet.frontend.layout.WindowEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.rpc.core.Blob
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.Channel.Factory.BUFFERED
import kotlinx.coroutines.channels.Channel.Factory.UNLIMITED

class SshExecutor(
  private val execService: ExecService,
  val connectionSettings: SshConnectionSettings,
  private val pluginScope: PluginScope,
  val window: WindowEntity?,
) {
  val authHelper = AuthHelper()

  sealed interface TestConnectionError {
    val message: String

    sealed interface IdentityFileError : TestConnectionError

    class IdentityFileGenericError(override val message: String) : IdentityFileError

    // Holds the permission string read from ls and a suspend callback; fix() runs the callback,
    // which yields an error message or null on success.
    class TooOpenPermissions(private val currentPermissions: String, private val providedFix: suspend () -> String?) : IdentityFileError {
      suspend fun fix() = providedFix()

      override val message = "Permissions '$currentPermissions' are too open"
    }

    class GenericError(override val message: String) : TestConnectionError
  }

  suspend fun checkConnection(): TestConnectionError? {
    checkIdentityKeyPath()?.also { return it }

    // pwd is run only for its exit status and output, over a 100x40 pty.
    val process = execCommand("pwd", emptyList(), Pty(100, 40, false))
    val status = process.waitFor()

    // On a nonzero code stderr is preferred; stdout is used only when stderr is empty, so the
    // message itself may still be empty.
    if (status is ExitStatus.ExitCode && status.code != 0) {
      val stderr = process.stderr.readAllBytes().toString(Charsets.UTF_8)
      if (stderr.isNotEmpty()) {
        return TestConnectionError.GenericError(stderr)
      }
      val stdout = process.stdout.readAllBytes().toString(Charsets.UTF_8)
      return TestConnectionError.GenericError(stdout)
    }
    if (status is ExitStatus.Signal)
      return TestConnectionError.GenericError("Connection check ended with '${status.signal}'")

    return null
  }

  private suspend fun checkIdentityKeyPath(): TestConnectionError.IdentityFileError? {
    val identityKeyPath = connectionSettings.identityKeyPath ?: return null
    // On non-Unix hosts every key check is skipped and the key is treated as valid.
    if (!execService.os.isUnix()) return null
    // A missing FS service throws instead of returning an IdentityFileError.
    val fsService = execService.servingHost.service<FsService>() ?: error("Cannot find FS service")
    fileAddress(fsService, identityKeyPath).onFailure {
      return TestConnectionError.IdentityFileGenericError(it.message ?: "Unknown file format")
    }.getOrThrow().also { address ->
      if (!fsService.exists(address.path)) {
        return TestConnectionError.IdentityFileGenericError("Private key file doesn't exists")
      }
    }

    // ls runs locally without auth; its line for a single file starts with the 10-character mode,
    // e.g. "-rw-------".
    createProcess("ls", listOf("-lah", identityKeyPath)).also { process ->
      process.waitFor().getExitCode()?.also { code ->
        if (code == 0) {

          val permissions = process.stdout.readAllBytes().toString(Charsets.UTF_8).take(10)
          // The last six mode characters are the group and other bits; "-rw-r--r--" ends in
          // "r--r--", so it is reported as too open.
          if (!permissions.endsWith("------")) {
            return TestConnectionError.TooOpenPermissions(permissions) {
              setCorrectPermissions(permissions, identityKeyPath)
            }
          }
          return null
        }
      }
      // Reached when the exit code is not 0 or getExitCode yields none.
      val stderr = process.stderr.readAllBytes().toString(Charsets.UTF_8)
      return TestConnectionError.IdentityFileGenericError(stderr)
    }
  }

  /**
   * @return an error message if any
   */
  internal suspend fun setCorrectPermissions(permissions: String, identityKeyPath: String): String? {
    // Drops the file-type character and keeps the owner bits, e.g. "-rw-r--r--" gives "rw-".
    val usermodes = permissions.drop(1).take(3)

    // adds read if it is removed
    val modifier = if (usermodes[1] != '-') 6 else 4
    // Owner "rw-" has 'w' at index 1, so 600 is set; "r--" gives 400. Either way group and other
    // lose all bits.
    return createProcess("chmod", listOf("${modifier}00", identityKeyPath)).let {
      when (it.waitFor().getExitCode()) {
        0 -> {
          return null
        }
        else -> {
          return it.stderr.readAllBytes().toString(Charsets.UTF_8)
        }
      }
    }
  }

  suspend fun execCommand(command: String, arguments: List<String>, pty: Pty? = null): ExecApiProcess {
    // The command and its arguments follow a "--" separator, so execCommand("pwd", emptyList())
    // appends ["--", "pwd"].
    val execArgs = createSshExecArguments(command, arguments)
    return ssh(execArgs, pty = pty)
  }

  /**
   * sshProcessArgs go before the caller's arguments, so they stay ssh options ahead of the "--"
   * separator.
   */
  suspend fun ssh(arguments: List<String>, pty: Pty? = null): ExecApiProcess = createProcess("ssh", connectionSettings.sshProcessArgs + arguments, pty = pty, withAuth = true)

  suspend fun copyFile(from: ProtocolPath, to: ProtocolPath): ExecApiProcess = createProcess("scp", createScpArguments(from, to), withAuth = true)

  internal suspend fun createProcess(
    executable: String,
    arguments: List<String>,
    pty: Pty? = null,
    withAuth: Boolean = false
  ): ExecApiProcess {
    if (withAuth) {
      return createAuthAwareProcess(executable, arguments, pty)
    }

    val usesPty = pty != null
    // Each process gets its own four channels, which are handed to execService and then wrapped
    // unchanged in the returned process.
    val stdout = Channel<Blob>(capacity = BUFFERED)
    val stdin = Channel<Blob>(capacity = BUFFERED)
    val stderr = Channel<Blob>(capacity = BUFFERED)
    val control = Channel<Blob>(capacity = BUFFERED)

    val rpcResult = execService.exec(executable, arguments, File(".").absolutePath, environment = null, stdin, control, stdout, stderr, pty)

    return when (rpcResult) {
      is RpcResult.Failure -> {
        val err = Channel<Blob>(capacity = 1)
        // A fresh channel of capacity 1 accepts one trySend; closing it right after lets readers
        // see the message and then the end of the stream.
        err.trySend(Blob("Error: ${rpcResult.error.message()}".toByteArray())).isSuccess || error("Send to an empty buffered channel failed")
        err.close()
        // The exit status is already complete with 127, so waitFor returns at once and there is no
        // pid or pty.
        ExecApiProcess(null, stdin, stdout, err, control, CompletableDeferred(ExitStatus.ExitCode(127)), false)
      }
      is RpcResult.Success -> {
        rpcResult.value.let {
          ExecApiProcess(it.pid, stdin, stdout, stderr, control, it.exitCode, usesPty)
        }
      }

    }

  }

  internal suspend fun createAuthAwareProcess(executable: String, arguments: List<String>, pty: Pty?): ExecApiProcess {
    // Unlike createProcess, stdout and stdin here are unlimited, so sends to them never suspend.
    val stdout = Channel<Blob>(capacity = UNLIMITED)
    val stdin = Channel<Blob>(capacity = UNLIMITED)
    val stderr = Channel<Blob>(capacity = BUFFERED)
    val control = Channel<Blob>(capacity = BUFFERED)

    execService.exec(executable, arguments, File(".").absolutePath, environment = null, stdin, control, stdout, stderr, pty).also { spawned ->
      if (spawned is RpcResult.Failure) {
        val err = Channel<Blob>(capacity = 1)
        err.trySend(Blob("Error: ${spawned.error.message()}".toByteArray())).isSuccess || error("Cannot send to empty chanel")
        err.close()
        return ExecApiProcess(null, stdin, stdout, err, control, CompletableDeferred(ExitStatus.ExitCode(127)), false)
      }
      // Callers read these relay channels, never the raw stdout and stderr given to execService.
      val newStdout = Channel<Blob>(capacity = UNLIMITED)
      val newStderr = Channel<Blob>(capacity = BUFFERED)

      // The saga's result serves as the process exit status; since coroutineScope waits for both
      // relay coroutines, waitFor completes only after both outputs are fully copied and closed.
      val closeTheChannels = saga(pluginScope, description = "handle $executable $arguments output") {
        handleProcessOutput(control, stdin, stdout, spawned, stderr, newStderr, newStdout)
      }
      // unwrap cannot meet a Failure here, because that case has already returned.
      return spawned.unwrap().let {
        ExecApiProcess(it.pid, stdin, newStdout, newStderr, control, closeTheChannels, pty != null)
      }
    }
  }

  // Relays the process output to the channels handed to callers, closes them at the end of each stream
  // (readers read to the end), and yields the process exit status.
  private suspend fun handleProcessOutput(
    control: Channel<Blob>,
    stdin: Channel<Blob>,
    stdout: Channel<Blob>,
    spawned: RpcResult<ExecService.Spawned, IOError>,
    stderr: Channel<Blob>,
    newStderr: Channel<Blob>,
    newStdout: Channel<Blob>,
  ): ExitStatus = coroutineScope {
    // finally closes the relay channel even when the copy is cancelled or fails, so a reader
    // looping over it still ends.
    launch { try { for (b in stdout) newStdout.send(b) } finally { newStdout.close() } }
    launch { try { for (b in stderr) newStderr.send(b) } finally { newStderr.close() } }
    spawned.unwrap().exitCode.await()
  }

  private fun createScpArguments(from: ProtocolPath, to: ProtocolPath): List<String> = buildList {
    // The -i option is added only when an identity key path is set.
    connectionSettings.identityKeyPath?.also {
      add("-i")
      add(it)
    }
    add(from.joinToString())
    if (connectionSettings.user != null) {
      add("scp://${connectionSettings.user}@${connectionSettings.hostAndPort}/${to.joinToString()}") // the URI form takes a port
    }
    else {
      add("scp://${connectionSettings.hostAndPort}/${to.joinToString()}")
    }
  }

  private fun createSshExecArguments(command: String, arguments: List<String>): List<String> = buildList {
    // if command starts with `--`, ssh will threat it as an option and fail
    // the best way to avoid this is adding `--` at the beginning of the command
    add("--")
    add(command)
    addAll(arguments)
  }
}
