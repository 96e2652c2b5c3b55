/*
 * Works out, per host OS, whether Docker is installed and its daemon is running on the host behind
 * an ExecService, and returns a CheckState for the caller to show. Every probe is a shell command
 * run through ExecService.process, and only its exit code is read. On Linux and macOS the install
 * probe runs first, then testProcessAndFileOnUnix checks the process and, if a path is given, the
 * socket file. A stopped daemon comes with an action: on Linux it types a systemctl command into a
 * terminal, and elsewhere it launches Docker Desktop, reporting any failure as an error
 * notification.
 */
package fleet.docker.frontend

import com.jetbrains.rhizomedb.takeIfExists
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.Root
import fleet.api.exec.process
import fleet.api.exists
import fleet.api.exitCode
import fleet.api.readAllBytes
import fleet.common.ExecService
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.Filesystem
import fleet.common.topology.servingHostId
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.lastFocusedView
import fleet.frontend.layout.show
import fleet.frontend.layout.window
import fleet.frontend.navigation.navigate
import fleet.frontend.notifications.createErrorNotification
import fleet.frontend.run.impl.terminal.TerminalTabEntity
import fleet.frontend.run.impl.terminal.terminalContext
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import fleet.kernel.withEntities
import fleet.navigation.frontend.api.TerminalLocation
import fleet.navigation.frontend.api.terminalViewTypeId

internal suspend fun checkDockerState(execApi: ExecService, socketFile: String?, window: WindowEntity): CheckState {
  return when (execApi.os) {
    Os.Linux -> {
      // `command -v` exits nonzero when dockerd is not on PATH, and `exit $?` passes that status
      // on, so 0 means found.
      val dockerdFound = execApi.process("/bin/sh", "-c", "command -v dockerd ; exit $?").waitFor().exitCode == 0
      if (!dockerdFound)
        return CheckState.DaemonExecutableNotFound("dockerd is not found")
      // A missing process maps to DaemonNotRunning whatever the socket state, and a running
      // process with a missing socket maps to NoSocket.
      when (execApi.testProcessAndFileOnUnix("dockerd", socketFile)) {
        DockerDaemonState.AllInPlace -> CheckState.AllInPlace
        DockerDaemonState.NoFile -> CheckState.NoSocket
        DockerDaemonState.NoDaemon -> CheckState.DaemonNotRunning(
          text = "Docker daemon${socketFile?.let { " at $socketFile" } ?: ""} is not running",
          actionText = "Start Daemon...",
          action = {
            window.openTerminalAndType(
              hostId = execApi.servingHostId,
              command = "sudo systemctl start docker"
            )
          }
        )
      }
    }
    Os.Macos -> {
      val dockerAppFound = execApi.process("/bin/sh",
                                           "-c",
                                           "ls /Applications/Docker.app || ls ~/Applications/Docker.app ; exit $?"
      ).waitFor().exitCode == 0
      if (!dockerAppFound)
        return CheckState.DaemonExecutableNotFound("Docker.app not found in /Applications and ~/Applications")
      // On macOS the process looked for is com.docker.backend, not dockerd.
      when (execApi.testProcessAndFileOnUnix("com.docker.backend", socketFile)) {
        DockerDaemonState.AllInPlace -> CheckState.AllInPlace
        DockerDaemonState.NoFile -> CheckState.NoSocket
        DockerDaemonState.NoDaemon -> CheckState.DaemonNotRunning(
          text = "Launch Docker Desktop app to start your Docker daemon",
          actionText = "Launch Docker Desktop",
          action = { execApi.runDockerDesktop(listOf("open", "-a", "Docker")) }
        )
      }
    }
    Os.Windows -> {
      val defaultDDPath = "C:\\Program Files\\Docker\\Docker\\Docker Desktop.exe"
      val execFound = Filesystem.lookup(execApi.servingHostId)?.fs?.exists(ProtocolPath.of(defaultDDPath, Os.Windows))
      // Without a filesystem for the host the check is skipped and the process check still runs
      if (execFound != false) {
        val process = execApi.process("cmd.exe",
                                    "/c",
                                    "tasklist | findstr com.docker.backend && exit /b 0 || exit /b 1"
        )
        val dockerProcessFound = process.waitFor().exitCode == 0
        if (dockerProcessFound) {
          CheckState.AllInPlace
        } else {
          CheckState.DaemonNotRunning(
            text = "Launch Docker Desktop app to start your Docker daemon",
            actionText = "Launch Docker Desktop",
            action = { execApi.runDockerDesktop(listOf("start", defaultDDPath)) }
          )
        }
      } else CheckState.DaemonExecutableNotFound("Docker not found at $defaultDDPath")
    }
    else -> CheckState.NoSocket
  }
}

/**
 * Runs the launch command and waits for it to finish; on a nonzero exit its stderr text goes into
 * an error notification, and the caller gets no result either way.
 */
private suspend fun ExecService.runDockerDesktop(dockerCmd: List<String>) {
  val process = process(dockerCmd)
  if (process.waitFor().exitCode != 0) {
    val output = "Stderr: " + process.stderr.readAllBytes().decodeToString()
    change {
      createErrorNotification("Unable to start Docker Desktop:\n$output", "Docker not started")
    }
  }
}

/**
 * Reuses the terminal view last focused in this window, or opens one at a directory on hostId,
 * then sends the command as terminal input.
 */
private suspend fun WindowEntity.openTerminalAndType(hostId: HostId, command: String) {
  val terminal = lastFocusedView(terminalViewTypeId)
  // With no terminal to reuse, a new one opens first; the command is then typed into it.
  if (terminal == null) {
    val workspaceRoots =
      SharedWorkspaceRootEntity.all().map { it.dirAddress }.filter { it.hostId == hostId }
    // Fallback order is the first shared workspace root on hostId, then the host's user home, then
    // a Unix root path with no segments.
    val rootToOpen = workspaceRoots.firstOrNull() ?: Filesystem.lookup(hostId)?.userHome ?: FileAddress(hostId,
                                                                                                        ProtocolPath(
                                                                                                          Root.Unix, emptyList()))
    rootToOpen.let {
      navigate(terminalViewTypeId,
               TerminalLocation.New(it),
               ShowOpts(makeActive = true, window = this))
    }
    // Recurses so the new terminal goes through the reuse branch; if no terminal is focused after
    // navigation, nothing is typed.
    if (lastFocusedView(terminalViewTypeId) != null) openTerminalAndType(hostId, command)
  } else {
    change {
      // takeIfExists skips a terminal entity that no longer exists; otherwise it is made active in
      // its own layout window.
      terminal.takeIfExists()?.let {
        (it as LayoutEntity).window()?.let { layoutWindow ->
          it.show(showOpts = ShowOpts(makeActive = true, window = layoutWindow))
        }
      }
    }
    (terminal.userEntity as? TerminalTabEntity)?.let { t ->
      withEntities(t) {
        // Suspends until the tab's run node and its terminal context exist, so the input is not
        // sent before the session is ready.
        waitForNotNull {
          t.runTaskRequestEntity.runNodeEntity?.let { runNodeEntity ->
            terminalContext(runNodeEntity)
          }
        }.sendInput(command, isSecret = false)
      }
    }
  }
}

/**
 * With a null socketFile only the process is checked, so a running process alone counts as
 * AllInPlace.
 */
private suspend fun ExecService.testProcessAndFileOnUnix(processName: String, socketFile: String?): DockerDaemonState {
  val dockerProcessFound = process(
    "/bin/sh",
    "-c",
    "pgrep $processName ; exit $?"
  ).waitFor().exitCode == 0
  if (!dockerProcessFound)
    return DockerDaemonState.NoDaemon
  else if (socketFile == null)
    return DockerDaemonState.AllInPlace

  // The path goes in as positional argument $1, with "sh" as $0, instead of being spliced into the
  // script, so spaces in it do not split it.
  val socketFileFound = process("/bin/sh", "-c", "test -e \"\$1\" ; exit $?", "sh", socketFile).waitFor().exitCode == 0
  return if (socketFileFound) DockerDaemonState.AllInPlace else DockerDaemonState.NoFile
}

/**
 * Outcome of the Unix check, which checkDockerState maps onto CheckState values.
 */
private enum class DockerDaemonState { AllInPlace, NoFile, NoDaemon }
