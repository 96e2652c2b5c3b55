package fleet.docker.frontend

import fleet.docker.frontend.Host.click
import fleet.docker.frontend.Host.cmd
import fleet.docker.frontend.Host.docker
import fleet.docker.frontend.Host.dockerTool
import fleet.docker.frontend.Host.until
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {
  /** J1, J3, J4: the loaded plug-in opens the Docker tool with this machine's containers and images. */
  @Test
  fun `open docker shows the containers and images docker lists`() {
    docker("rm", "-f", "jt-start")
    docker("create", "--name", "jt-start", "busybox", "true")
    val screen = dockerTool()
    assertTrue("jt-start" in screen, screen)
    assertTrue("busybox:latest" in screen, screen)
    docker("rm", "-f", "jt-start")
    until { "jt-start" !in it }
  }

  /** J1: the connection panel's button opens the Docker tool. */
  @Test
  fun `connection panel opens the Docker tool`() {
    cmd("connect")
    assertTrue("Learn more" in Host.screen, Host.screen)
    click("Browse Images & Containers")
    cmd("window")
    until { "── Docker ──" in it }
  }
}
