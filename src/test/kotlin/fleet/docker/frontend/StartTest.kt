/*
 * Checks that the Docker tool follows the local daemon. A container created or removed with the
 * CLI appears in or leaves the list, and the connection panel's button opens the tool. The state
 * messages track changes to the socket, the daemon process and the dockerd binary. The last test
 * changes system files on Linux and puts them back in its finally block.
 */
package fleet.docker.frontend

import fleet.docker.frontend.Host.click
import fleet.docker.frontend.Host.cmd
import fleet.docker.frontend.Host.docker
import fleet.docker.frontend.Host.dockerTool
import fleet.docker.frontend.Host.until
import org.junit.jupiter.api.Assertions.assertTrue
import java.io.File
import org.junit.jupiter.api.Test

class StartTest {
  /** The loaded plug-in opens the Docker tool with this machine's containers and images. */
  @Test
  fun `open docker shows the containers and images docker lists`() {
    // Removes a leftover from an earlier run so that create does not clash on the name.
    docker("rm", "-f", "jt-start")
    docker("create", "--name", "jt-start", "busybox", "true")
    dockerTool()
    until { "jt-start" in it && "busybox:latest" in it }
    docker("rm", "-f", "jt-start")
    until { "jt-start" !in it }
  }

  /** The connection panel's button opens the Docker tool. */
  @Test
  fun `connection panel opens the Docker tool`() {
    cmd("window")
    // Closes an open Docker tool through its "x", so the check below starts without it.
    if ("── Docker ──" in Host.screen) click("x", "Docker")
    assertTrue("── Docker ──" !in cmd("window"), Host.screen)
    cmd("connect")
    assertTrue("Learn more" in Host.screen, Host.screen)
    click("Browse Images & Containers")
    cmd("window")
    until { "── Docker ──" in it }
  }

  /** On Linux: socket missing, daemon not running (its action types the start command), dockerd missing, then back in place. */
  @Test
  fun `docker state check follows the daemon`() {
    val socket = File("/var/run/docker.sock")
    val dockerd = File("/usr/sbin/dockerd")
    // Closing and reopening the tool makes it check the daemon state again; el fails if no Docker
    // line has an "x".
    fun reopen() { cmd("window"); click("x", "Docker"); cmd("open docker") }
    dockerTool()
    try {
      // Renaming rather than deleting lets both this step and the finally block put the socket
      // back.
      socket.renameTo(File("$socket.jt"))
      until { "Docker socket /var/run/docker.sock not found" in it }
      File("$socket.jt").renameTo(socket)
      until { "Containers" in it }

      val pid = File("/var/run/docker.pid").readText().trim()
      ProcessBuilder("kill", "-9", pid).start().waitFor()
      // SIGKILL leaves the daemon no shutdown; waiting for its /proc entry to vanish ensures it is
      // gone before reopening.
      until { !File("/proc/$pid").exists() }
      reopen()
      until { "Docker daemon at /var/run/docker.sock is not running" in it }
      click("Start Daemon...")
      until { "Waiting for the Docker daemon" in it && "sudo systemctl start docker" in it }

      dockerd.renameTo(File("$dockerd.jt"))
      reopen()
      until { "dockerd is not found" in it }
    } finally {
      File("$dockerd.jt").renameTo(dockerd)
      File("$socket.jt").renameTo(socket)
      ProcessBuilder("stubs/services").inheritIO().start().waitFor()
    }
    // The tool must recover once the services are back, which shows the check follows the restored
    // daemon.
    until { "Containers" in it && "is not running" !in it }
  }
}
