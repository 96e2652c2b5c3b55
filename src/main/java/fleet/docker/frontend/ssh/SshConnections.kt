/*
 * Runs docker, ls and mkdir on a remote host through an SshExecutor, single-quoting each argument
 * because the remote shell re-splits the command words. sshProcessArgs turns the settings into ssh
 * command-line arguments.
 */
package fleet.docker.frontend.ssh

import fleet.api.ProtocolPath
import fleet.api.Pty
import fleet.api.exec.ExecApiProcess
import fleet.api.exitCode
import fleet.api.readAllBytes
import fleet.docker.common.DockerProcessExecutor
import fleet.docker.frontend.connector.DockerSupervisor

fun SshExecutor.asDockerExecutor(): DockerProcessExecutor = object : DockerProcessExecutor {
  override suspend fun process(args: Array<String>, pty: Pty?): ExecApiProcess {
    return execCommand(connectionSettings.dockerPath, args.map(::shellQuote), pty) // the remote shell re-splits the words
  }
}

suspend fun SshExecutor.ls(workdir: ProtocolPath): List<String> {
  // The && operator is left unquoted so the remote shell runs ls only if cd succeeds.
  val process = execCommand("cd", listOf(shellQuote(workdir.joinToString()), "&&", "ls", "-a"), null)
  return when (process.waitFor().exitCode) {
    // Each output line is one entry, and -a includes hidden names.
    0 -> readAllBytes(process.stdout).decodeToString().lines()
    else -> {
      // stderr is read before logging, since the log message lambda cannot suspend
      readAllBytes(process.stderr).decodeToString().let { DockerSupervisor.log.error { "Error during ls on SSH: $it" } }
      emptyList()
    }
  }
}

val SshConnectionSettings.sshProcessArgs: List<String>
  get() = buildList {
    if (identityKeyPath != null) {
      add("-i")
      add(identityKeyPath)
    }
    if (user != null) {
      add("ssh://$user@$hostAndPort") // ssh takes a port in host:port only in the URI form
    }
    else {
      add("ssh://$hostAndPort")
    }
  }

suspend fun SshExecutor.mkdir(path: ProtocolPath): ExecApiProcess {
  return execCommand("mkdir", listOf("-p", shellQuote(path.joinToString())))
}

/**
 * Wraps the value in single quotes and turns each ' into '\'' so that it's becomes 'it'\''s'.
 */
private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"
