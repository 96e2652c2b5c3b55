package fleet.docker.frontend

import fleet.docker.frontend.Host.click
import fleet.docker.frontend.Host.cmd
import fleet.docker.frontend.Host.docker
import fleet.docker.frontend.Host.dockerTool
import fleet.docker.frontend.Host.menuItem
import fleet.docker.frontend.Host.type
import fleet.docker.frontend.Host.until
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.net.URI

class ImagesTest {
  companion object {
    const val IMG = "tb-run:1"
    const val PUSHED = "localhost:5000/tb-push:1"

    /** An image of its own (own id, so its containers are told apart) whose command prints a line and waits. */
    @BeforeAll @JvmStatic
    fun image() {
      clean()
      docker("create", "--name", "TB-base", "busybox")
      docker("commit", "-c", """CMD ["sh","-c","echo tb-hello-${'$'}HOSTNAME; sleep 300"]""", "-c", "LABEL tb=run", "TB-base", IMG)
      docker("rm", "-f", "TB-base")
    }

    @AfterAll @JvmStatic
    fun clean() {
      docker("ps", "-aq", "--filter", "ancestor=$IMG").lines().filter { it.isNotBlank() }.forEach { docker("rm", "-f", it) }
      docker("rm", "-f", "TB-base", "TB-custom")
      docker("rmi", PUSHED, "localhost:5001/tb-push:1", "localhost:5000/tb-pull:1", IMG)
    }

    fun ours() = docker("ps", "-a", "--filter", "ancestor=$IMG", "--format", "{{.Names}}").lines().filter { it.isNotBlank() }
  }

  /** Number of the first element after the line containing [marker] whose label starts with [label] ("" = a text field). */
  private fun after(marker: String, label: String): Int {
    val rest = Host.screen.substringAfter(marker, "")
    val m = Regex(if (label.isEmpty()) """\[(\d+):""" else """\[(\d+)] """ + Regex.escape(label)).find(rest)
    assertTrue(marker in Host.screen && m != null, "no '$label' after '$marker' in:\n${Host.screen}")
    return m!!.groupValues[1].toInt()
  }

  private fun clickAfter(marker: String, label: String) = cmd("click ${after(marker, label)}")
  private fun dialog(rowText: String, item: String, value: String?) {
    menuItem(rowText, item)
    until { "── Dialog ──" in it }
    if (value != null) cmd("type ${after("── Dialog ──", "")} $value")
    clickAfter("── Dialog ──", if (value == null) "Cancel" else "OK")
    until { "── Dialog ──" !in it }
  }

  /** Pull takes an image name in the goto panel, pulls it and the image shows up; a bad name gives an error. */
  @Test
  fun `pull adds the image, a bad name notifies an error`() {
    docker("tag", "busybox", "localhost:5000/tb-pull:1"); docker("push", "localhost:5000/tb-pull:1"); docker("rmi", "localhost:5000/tb-pull:1")
    dockerTool()
    assertFalse("tb-pull" in Host.screen, Host.screen)
    click("Pull"); type("Image to pull", "localhost:5000/tb-pull:1\\n")
    until(60) { "· localhost:5000/tb-pull:1 " in it }
    assertTrue("localhost:5000/tb-pull" in docker("images", "localhost:5000/tb-pull"))
    click("Pull"); type("Image to pull", "localhost:5000/tb-nope:1\\n")
    until { Regex("Error: .*tb-nope:1 not found").containsMatchIn(it) }
    docker("rmi", "localhost:5000/tb-pull:1")
    until { "· localhost:5000/tb-pull:1 " !in it }
  }

  /** The Run control starts a container of the image, selects it and opens its logs. */
  @Test
  fun `run starts a container, selects it and shows its logs`() {
    dockerTool()
    click("<run>", "· $IMG ")
    until { ours().size == 1 }
    val name = ours().single()
    assertEquals("running", Host.status(name))
    val host = docker("inspect", "-f", "{{.Config.Hostname}}", name)
    until { "── Logs: $name ──" in it && "·* ● ‹Running› $name " in it && "tb-hello-$host" in it }
    docker("rm", "-f", name)
  }

  /** Custom options are split into docker run arguments; a failing run notifies; a dialog closed empty or cancelled runs nothing. */
  @Test
  fun `run with custom options passes the arguments, errors notify, no value does nothing`() {
    dockerTool()
    dialog("· $IMG ", "<run> Run With Custom Options", "--name TB-custom  -e TB_X=a  -l tb=custom")
    until { Host.status("TB-custom") == "running" }
    assertTrue("TB_X=a" in docker("inspect", "-f", "{{.Config.Env}}", "TB-custom"))
    assertEquals("custom", docker("inspect", "-f", "{{index .Config.Labels \"tb\"}}", "TB-custom"))
    dialog("· $IMG ", "<run> Run With Custom Options", "--name TB-custom")
    until { "\"/TB-custom\" is already in use" in it }
    dialog("· $IMG ", "<run> Run With Custom Options", null)
    dialog("· $IMG ", "<run> Run With Custom Options", "")
    assertEquals(listOf("TB-custom"), ours())
    docker("rm", "-f", "TB-custom")
  }

  /** Push tags and pushes to the registry and notifies; Inspect shows the JSON; Delete asks, then removes the image. */
  @Test
  fun `push, inspect and delete an image`() {
    dockerTool()
    dialog("· $IMG ", "Push", PUSHED)
    until(60) { "$PUSHED pushed successfully" in it && "· $PUSHED " in it }
    val id = docker("inspect", "-f", "{{.Id}}", IMG)
    val manifest = URI("http://127.0.0.1:5000/v2/tb-push/manifests/1").toURL().openConnection().apply {
      setRequestProperty("Accept", "application/vnd.docker.distribution.manifest.v2+json, application/vnd.oci.image.manifest.v1+json")
    }.getInputStream().readBytes().decodeToString()
    assertTrue(id in manifest, manifest)
    menuItem("· $IMG ", "Inspect")
    until { "── Inspect: $IMG ──" in it && "\"Id\": \"$id\"" in it && "\"tb\": \"run\"" in it }
    clickAfter("── Inspect: $IMG ──", "Close")
    menuItem("· $PUSHED ", "Delete")
    clickAfter("── Delete image ── Delete image $PUSHED?", "Cancel")
    assertTrue(PUSHED in docker("images", "--format", "{{.Repository}}:{{.Tag}}"))
    menuItem("· $PUSHED ", "Delete")
    clickAfter("── Delete image ── Delete image $PUSHED?", "Delete")
    until { "· $PUSHED " !in it }
    assertFalse(PUSHED in docker("images", "--format", "{{.Repository}}:{{.Tag}}"))
  }

  /** A push whose tag or push fails notifies the error and no success. */
  @Test
  fun `failed push notifies errors`() {
    dockerTool()
    dialog("· $IMG ", "Push", "localhost:5000/TB-Upper")
    until { "Error: " in it && "TB-Upper" in it && "must be lowercase" in it }
    dialog("· $IMG ", "Push", "localhost:5001/tb-push:1")
    until(60) { "127.0.0.1:5001: connect" in it }
    assertFalse("localhost:5001/tb-push:1 pushed" in Host.screen, Host.screen)
    docker("rmi", "localhost:5001/tb-push:1")
    until { "· localhost:5001/tb-push:1 " !in it }
  }
}
