/*
 * End-to-end checks of dev containers. Each test writes a small git project with a
 * .devcontainer/devcontainer.json and then either starts it from the editor's gutter chooser or
 * calls the dev-container service directly, inspecting the result with docker. A running workspace
 * is recognised by the launcher's log inside the container and by a helper process whose command
 * holds "TCP:<name>:". workspace ends the workspace's connections and waits for the cleanup. The
 * finally blocks remove the containers and images each test made.
 */
package fleet.docker.frontend

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.dock.api.dockContext
import fleet.docker.frontend.Host.click
import fleet.docker.frontend.Host.cmd
import fleet.docker.frontend.Host.docker
import fleet.docker.frontend.Host.menuItem
import fleet.docker.frontend.Host.status
import fleet.docker.frontend.Host.until
import fleet.frontend.devcontainer.DevContainerContext
import fleet.frontend.devcontainer.DevContainerId
import fleet.frontend.devcontainer.DevContainerService
import fleet.frontend.devcontainer.DevContainerSupportEntity
import fleet.frontend.devcontainer.devContainerServiceFactories
import fleet.frontend.fileAddressOf
import fleet.kernel.plugins.findPluginScope
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DevContainersTest {
  /**
   * Projects are created beside the settings file that the fleet.settings property points to.
   */
  private val base = File(System.getProperty("fleet.settings")).absoluteFile.parentFile

  /** A git project [name] (lower case: it names images) with .devcontainer/devcontainer.json = [json] and [files] there. */
  private fun project(name: String, json: String, vararg files: Pair<String, String>): File {
    // Deletes any folder left from an earlier run first.
    val dir = File(base, name).apply { deleteRecursively() }
    File(dir, ".devcontainer").mkdirs()
    File(dir, ".devcontainer/devcontainer.json").writeText(json)
    files.forEach { (n, t) -> File(dir, ".devcontainer/$n").writeText(t) }
    File(dir, "README").writeText("td\n")
    // Each string is split on spaces into git arguments. The user.name value td=user is expected
    // to reach the container; core.editor is expected not to.
    for (c in listOf("init -q", "config user.name td=user", "config core.editor td-editor"))
      ProcessBuilder(listOf("git", "-C", "$dir") + c.split(" ")).start().waitFor()
    return dir
  }

  /** Opens the project's devcontainer.json and picks [option] in its gutter chooser. */
  private fun start(dir: File, option: String = "Locally") {
    cmd("window"); cmd("open $dir/.devcontainer/devcontainer.json")
    click("<docker> ‹Create Devcontainer›"); click(option, "| ")
  }

  private fun sh(c: String, script: String) = docker("exec", c, "sh", "-c", script)
  private fun id(c: String) = docker("inspect", "-f", "{{.Id}}", c)
  /**
   * True while some container's full command holds "TCP:<c>:", which marks the helper for c as
   * running.
   */
  private fun helper(c: String) = "TCP:$c:" in docker("ps", "--no-trunc", "--format", "{{.Command}}")
  /**
   * The launcher logs inside the container, or empty output when there are none.
   */
  private fun sent(c: String) = sh(c, "cat /tmp/fleet-launcher/*.log 2>/dev/null")

  /** Waits for the workspace in [c] (forwardPorts received, helper running), ends its connection, waits for the cleanup. */
  private fun workspace(c: String, ports: String, seconds: Int = 60) {
    until(seconds) { "forwardPorts {\"ports\":\"$ports\"}" in sent(c) && helper(c) }
    // Kills the processes whose ids the launcher wrote to its .conns files, which ends the
    // workspace's connections.
    sh(c, "kill \$(cat /tmp/fleet-launcher/*.conns)")
    // the launcher's stop removed the workspace's pid file (read by docker cp: the container may be stopped by then)
    until { !helper(c) && docker("cp", "$c:/tmp/fleet-launcher", "-").let { ".log" in it && ".pid" !in it } }
  }

  /**
   * The names of all containers, running or not.
   */
  private fun names() = docker("ps", "-a", "--format", "{{.Names}}").lines()

  /** Removes containers [c] and then images [i]. */
  private fun rm(vararg c: String, i: List<String> = emptyList()) {
    // Waits until the helpers of the removed containers are gone before any image is removed.
    docker("rm", "-f", *c); until { c.none { n -> helper(n) } }
    if (i.isNotEmpty()) docker("rmi", *i.toTypedArray())
  }

  /** "Locally" builds the image (progress tab), runs it with the derived args, copies git config, launches a workspace. */
  @Test
  fun `start dev container locally`() {
    // Binding port 0 yields a free port, which is released at once and used as appPort.
    val port = ServerSocket(0).use { it.localPort }
    // The JSON holds a // comment, which must be accepted, and forwardPorts mixes a number and a
    // string.
    val dir = project("td-local", """{
      // comment
      "name": "td-local", "image": "localhost:5000/devbase", "containerEnv": {"TD_ENV": "v1"}, "appPort": [$port],
      "containerUser": "root", "securityOpt": ["no-new-privileges"], "forwardPorts": [3000, "4000"]}""")
    try {
      start(dir)
      until { "── Building image: fleet-image-td-local ──" in it && "Successfully tagged fleet-image-td-local" in it }
      // Both entries arrive as numbers: [3000,4000].
      workspace("td-local", "[3000,4000]")
      val c = "td-local"
      // The container stops once the workspace ends.
      until { status(c) == "exited" }
      // The image is named fleet-image-<name>. containerUser, securityOpt and appPort become User,
      // SecurityOpt and a binding on the same host port.
      assertEquals("fleet-image-td-local root [no-new-privileges] map[$port/tcp:[{ $port}]]",
        docker("inspect", "-f", "{{.Config.Image}} {{.Config.User}} {{.HostConfig.SecurityOpt}} {{.HostConfig.PortBindings}}", c))
      assertTrue("TD_ENV=v1" in docker("inspect", "-f", "{{.Config.Env}}", c))
      // Started again so that files and git config can be read inside it.
      docker("start", c)
      // The project folder is copied under /fleet_workspace/<name>.
      assertEquals("td", sh(c, "cat /fleet_workspace/td-local/README"))
      assertEquals("td=user", sh(c, "git config --global user.name"))
      // user.name is copied into the container; core.editor is not.
      assertEquals("", sh(c, "git config --global core.editor"))
    } finally { rm("td-local", i = listOf("fleet-image-td-local")) }
  }

  /** An existing container of the name asks first: Cancel keeps it, "Remove & Continue" replaces it. */
  @Test
  fun `existing container is removed only when confirmed`() {
    val dir = project("td-exist", """{"name": "td-exist", "image": "localhost:5000/devbase"}""")
    // Another container takes the name first, and its id shows later whether it was replaced.
    docker("rm", "-f", "td-exist"); docker("create", "--name", "td-exist", "busybox", "true")
    val old = id("td-exist")
    try {
      start(dir)
      until { "Container with name td-exist already exists" in it }
      click("Cancel")
      start(dir); until { "Container with name td-exist already exists" in it }
      // Cancel kept the original container.
      assertEquals(old, id("td-exist"))
      click("Remove & Continue")
      workspace("td-exist", "[]")
      // Remove & Continue replaced it with a new container.
      assertFalse(old == id("td-exist"))
    } finally { rm("td-exist", i = listOf("fleet-image-td-exist")) }
  }

  /** A failing Dockerfile build shows its output and an error; the temporary Dockerfile is removed; no build source fails. */
  @Test
  fun `failed builds are reported`() {
    val dir = project("td-fail", """{"name": "td-fail", "build": {"dockerfile": "td.Dockerfile"}}""",
      "td.Dockerfile" to "FROM localhost:5000/devbase\nRUN echo td-step-$((20+3)) && false")
    val none = project("td-none", """{"name": "td-none"}""")
    start(dir)
    until { "td-step-23" in it && "Error: Docker: Failed to build image" in it }
    // Only the project's own files remain in .devcontainer, so no temporary Dockerfile is left
    // there.
    assertEquals(listOf("devcontainer.json", "td.Dockerfile"), File(dir, ".devcontainer").list()!!.sorted())
    start(none)
    // A devcontainer.json with neither an image nor a build fails before any container is made.
    until { "Error: Docker: Any build argument not specified" in it }
    // Neither failed start left a container with its name.
    assertTrue(names().none { it == "td-fail" || it == "td-none" })
    // the failed build step leaves its container, as docker build does
    docker("ps", "-a", "--no-trunc", "--format", "{{.ID}} {{.Command}}").lines().filter { "td-step" in it }
      .forEach { docker("rm", it.substringBefore(' ')) }
  }

  /** "Via SSH" runs docker through ssh root@127.0.0.1 (the local docker setting fails) and forwards the helper's port; a cancelled dialog starts nothing. */
  @Test
  fun `start dev container via SSH`() {
    val dir = project("td-ssh", """{"name": "td-ssh", "image": "localhost:5000/devbase", "forwardPorts": 5000}""")
    // The type command addresses a field by the number after "[" on the line below its label. For
    // example, "[3]" under "Username:" gives "type 3 root".
    fun field(label: String, text: String) = Host.screen.lines().let { l ->
      cmd("type ${Regex("""\[(\d+)""").find(l[l.indexOf("$label:") + 1])!!.groupValues[1]} $text")
    }
    val settings = File(System.getProperty("fleet.settings"))
    // The settings text is saved so finally can restore it, or delete the file when there was
    // none.
    val saved = settings.takeIf { it.exists() }?.readText()
    // A docker executable that always exits with 1. With it configured, only the SSH path can run
    // docker.
    val failing = File(base, "td-docker-fails").apply { writeText("#!/bin/sh\nexit 1\n"); setExecutable(true) }
    // a code-cache file, and the host's uploads folder an earlier session left with an older copy of it
    val extra = File(System.getProperty("user.home"), ".cache/fleet-stand-in/codecache/td-extra").apply { parentFile.mkdirs(); writeText("td-fresh") }
    // The stale copy in the uploads folder must not be what the container receives.
    File("/tmp/fleet-docker-supervisor/uploads/code-cache").apply { deleteRecursively(); mkdirs(); resolve("td-extra").writeText("td-stale") }
    try {
      settings.writeText("""{"docker.dockerExecutable": "$failing"}""")
      start(dir, "Via SSH"); until { "Connect to Docker via SSH" in it }
      // Cancelling must start nothing; this is checked once the dialog is open again.
      click("Cancel")
      start(dir, "Via SSH"); until { "Connect to Docker via SSH" in it }
      assertFalse("td-ssh" in names())
      field("Host", "127.0.0.1"); field("Username", "root"); field("Identity file", System.getProperty("user.home") + "/.ssh/id_ed25519"); field("Port", "22")
      // Connect is pressed only after a successful test.
      click("Test Connection"); until { "Connection successful" in it }
      click("Connect")
      // Allows up to 120 seconds, since docker now runs over ssh.
      workspace("td-ssh", "[5000]", 120)
      // The container received the fresh code-cache file, not the stale upload.
      assertTrue("td-fresh" in docker("cp", "td-ssh:/tmp/DockerSupervisor/JetBrains/Fleet/code-cache/td-extra", "-"))
      until { status("td-ssh") == "exited" }
    } finally {
      // The original settings come back even when the test fails.
      if (saved != null) settings.writeText(saved) else settings.delete()
      extra.delete()
      rm("td-ssh", i = listOf("fleet-image-td-ssh"))
    }
  }

  /** The host calls the registered services: build, start by image (runArgs), list, launch and shut down, start by id, delete, launch from devcontainer.json. */
  @Test
  fun `dev-container service calls`(): Unit = runBlocking(dockContext) {
    cmd("window")
    // Both ARGs are used by RUN, so docker has no unconsumed build args to report.
    val dir = project("td-svc", """{"build": {"dockerfile": "td.Dockerfile"}, "forwardPorts": [4100]}""",
      "td.Dockerfile" to "FROM localhost:5000/devbase\nARG TD_VERSION\nARG TD_VARIANT\nRUN echo \$TD_VERSION-\$TD_VARIANT > /td-args")
    // the service's own calls read it from the project folder, its launch from .devcontainer
    File(dir, ".devcontainer/td.Dockerfile").copyTo(File(dir, "td.Dockerfile"))
    val json = fileAddressOf("$dir/.devcontainer/devcontainer.json")
    val scope = findPluginScope(DockerPlugin)
    // Build args alternate between names and values: TD_VERSION=1.2 and TD_VARIANT=slim. The run
    // args name the container td-svc1 and label it td=svc, and the project is mounted at /td.
    val ctx = DevContainerContext(scope, fileAddressOf("$dir"), json, DevContainerContext.ContainerPath.Volume("/td"),
                                  dockerBuildArgs = listOf("TD_VERSION", "1.2", "TD_VARIANT", "slim"),
                                  dockerRunArgs = listOf("--name", "td-svc1", "--label", "td=svc"))
    val seen = mutableListOf<String>()
    // Records the class name of each status update, in order.
    val listener = object : DevContainerService.Listener {
      override suspend fun onUpdate(status: DevContainerService.Status) { seen += status::class.simpleName!! }
    }
    try {
      // No factory serves a devcontainer.json on another host.
      assertNull(devContainerServiceFactories.firstNotNullOfOrNull { it(FileAddress(HostId("elsewhere"), json.path)) })
      val svc = devContainerServiceFactories.firstNotNullOf { it(json) }
      svc.buildImage(ctx, "td-svc-img", listener).getOrThrow()
      // until returns the screen, which must not contain docker's warning about unconsumed build
      // args.
      assertFalse("were not consumed" in until { "Successfully tagged td-svc-img" in it })
      val c = svc.startContainer(ctx, DevContainerId.ImageName("td-svc-img"), false, listener).getOrThrow()
      // The build args reached the image, so the file reads "1.2-slim".
      assertEquals("1.2-slim", sh(c, "cat /td-args"))
      // Checks the name, the label, and the project folder as the mount source.
      assertEquals("/td-svc1 svc $dir", docker("inspect", "-f", "{{.Name}} {{.Config.Labels.td}}{{range .Mounts}} {{.Source}}{{end}}", c))
      assertTrue(svc.listContainers(scope).getOrThrow().any { it.name == "td-svc1" && it.id == c })
      // Launching by container id yields a deferred workspace, and awaiting it gives the handle
      // used to shut it down.
      val ship = svc.launchWorkspace(ctx, DevContainerId.Id(c), listener).getOrThrow().await()
      until { "forwardPorts {\"ports\":\"[4100]\"}" in sent(c) && helper("td-svc1") }
      ship.shutdown()
      // Shutting the workspace down stops both the container and its helper.
      until { status(c) == "exited" && !helper("td-svc1") }
      // Build, start and ship were each reported once, in that order.
      assertEquals(listOf("BuildingImage", "StartingContainer", "ShippingFleet"), seen)
      // Starting an existing stopped container by id returns the same id and runs it.
      assertEquals(c, svc.startContainer(ctx, DevContainerId.Id(c), false, listener).getOrThrow())
      assertEquals("running", status(c))
      svc.deleteContainer(scope, DevContainerId.Id(c)).getOrThrow()
      assertFalse(svc.listContainers(scope).getOrThrow().any { it.id == c })
      // After deletion, starting by that id fails.
      assertTrue(svc.startContainer(ctx, DevContainerId.Id(c), false, listener).isFailure)
      // The one support entity launches straight from devcontainer.json, and the resulting
      // container runs image fleet-td-svc.
      val launched = byEntityType(DevContainerSupportEntity::class).single().service.launch(ctx, json, listener).getOrThrow()
      assertEquals("fleet-td-svc", docker("inspect", "-f", "{{.Config.Image}}", launched))
      // The launched container again takes the name td-svc1 from the run args.
      workspace("td-svc1", "[4100]")
    } finally { rm("td-svc1", i = listOf("td-svc-img", "fleet-td-svc")) }
  }

  /** "Inject Fleet into Container" launches a workspace and leaves the container running; a launcher error is notified. */
  @Test
  fun `inject workspace into a container`() {
    // Removes leftovers from earlier runs first.
    rm("td-inj", "td-bad")
    docker("run", "-d", "--name", "td-inj", "busybox", "sleep", "600")
    // /tmp/fleet-launcher is a file here, so the launcher cannot create its folder.
    docker("run", "-d", "--name", "td-bad", "busybox", "sh", "-c", "touch /tmp/fleet-launcher; sleep 600")
    try {
      Host.dockerTool(); until { "td-inj" in it && "td-bad" in it }
      menuItem("td-inj", "Inject Fleet into Container")
      workspace("td-inj", "[]")
      // Injection leaves the container running after the workspace ends.
      assertEquals("running", status("td-inj"))
      menuItem("td-bad", "Inject Fleet into Container")
      // The launcher's error is shown as a notification.
      until { "Error: Docker: Could not launch process" in it && "cannot create /tmp/fleet-launcher" in it }
      // No helper was started for the failed injection.
      assertFalse(helper("td-bad"))
    } finally { rm("td-inj", "td-bad") }
  }
}
