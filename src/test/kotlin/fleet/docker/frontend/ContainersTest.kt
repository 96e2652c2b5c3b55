/*
 * End-to-end checks of the Docker tool against a running docker daemon. Each test creates
 * containers with the docker command line, drives the rendered screen through Host helpers
 * (clicks, menus, typing), and polls with until until the screen or docker's own state agrees.
 * Every container name starts with TA- and appears in names, so clean can force-remove them after
 * the whole class, even when a test stops midway. Rows are matched by the "› name [" pattern and
 * by status prefixes such as "● ‹Running›".
 */
package fleet.docker.frontend

import com.jetbrains.rhizomedb.Attr
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.docker.frontend.Host.click
import fleet.docker.frontend.Host.docker
import fleet.docker.frontend.Host.dockerTool
import fleet.docker.frontend.Host.menu
import fleet.docker.frontend.Host.menuItem
import fleet.docker.frontend.Host.status
import fleet.docker.frontend.Host.type
import fleet.docker.frontend.Host.until
import fleet.kernel.change
import kotlinx.coroutines.runBlocking
import noria.Screen
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.Socket
import java.net.URI

class ContainersTest {
  companion object {
    /**
     * Every container the tests create; clean removes all of them with one docker rm -f.
     */
    val names = listOf("TA-s1", "TA-s0", "TA-s2", "TA-s3", "TA-life", "TA-bad", "TA-io", "TA-cp", "TA-web", "TA-fs")

    @AfterAll @JvmStatic
    fun clean() { docker("rm", "-f", *names.toTypedArray()) }

    /** A container [name] that stops at once on SIGTERM (init as PID 1). */
    fun run(name: String, vararg args: String) {
      // Removing first keeps a leftover from an earlier run from blocking the name.
      docker("rm", "-f", name)
      docker("run", "-d", "--init", "--name", name, *args)
    }

    /** The row line of container [name]. */
    fun row(name: String) = "› $name ["

    /** The labels of the open row menu. */
    fun menuLabels() = Host.screen.lines().filter { "| [" in it }.map { it.substringAfter("] ") }

    /** Waits until docker reports status [st] for [n] and its row shows [mark]. */
    fun reach(n: String, st: String, mark: String) { until { status(n) == st }; until { "$mark $n [" in it } }

    /**
     * Looks only at log entries after index from, so a URL opened earlier in the test is not
     * taken. Returns the last URL opened since then, or null.
     */
    fun opened(from: Int) = Screen.log.drop(from).lastOrNull { it.startsWith("open url: ") }?.removePrefix("open url: ")
  }

  /** Every container, sorted by name, with its status marker and tooltip and its ports; changes made outside show up. */
  @Test
  fun `containers group follows docker ps -a`() {
    // Publishes two ports: one on all addresses and one bound to the loopback address only. Both
    // must appear as links.
    run("TA-s1", "-p", "80", "-p", "127.0.0.1::81", "busybox", "sleep", "300")
    // TA-s2 is created but never started, so it shows as stopped.
    docker("rm", "-f", "TA-s2"); docker("create", "--name", "TA-s2", "busybox", "true")
    // TA-s3 publishes a port but is paused.
    run("TA-s3", "-p", "127.0.0.1::80", "busybox", "sleep", "300"); docker("pause", "TA-s3")
    // IPv4 bindings only (docker may give [::] a port of its own, which 127.0.0.1 does not reach)
    val ports = docker("port", "TA-s1").lines().filter { "[" !in it }.map { it.substringAfterLast(':') }.sorted()
    dockerTool()
    // Paused, stopped and running containers each have their own marker and tooltip.
    var s = until { "‖ ‹Paused› TA-s3 [" in it && "○ ‹Stopped› TA-s2 [" in it && "● ‹Running› TA-s1 [" in it }
    // Rows appear in name order: s1, then s2, then s3.
    assertTrue(s.indexOf(row("TA-s1")) < s.indexOf(row("TA-s2")) && s.indexOf(row("TA-s2")) < s.indexOf(row("TA-s3")), s)
    assertEquals(ports, Regex("""] :(\d+) ‹Open in browser›""").findAll(s.lines().first { row("TA-s1") in it }).map { it.groupValues[1] }.sorted().toList())
    assertEquals(2, ports.size)
    // The paused container's row carries no port link, so no colon appears on it.
    assertFalse(s.lines().first { row("TA-s3") in it }.contains(":"), s)
    // Changes made outside the tool: an unpause, a removal and a rename.
    docker("unpause", "TA-s3"); docker("rm", "-f", "TA-s2"); docker("rename", "TA-s1", "TA-s0")
    s = until { "● ‹Running› TA-s3 [" in it && row("TA-s2") !in it && row("TA-s1") !in it && row("TA-s0") in it }
    // After the rename, TA-s0 sorts before TA-s3.
    assertTrue(s.indexOf(row("TA-s0")) < s.indexOf(row("TA-s3")), s)
    docker("rm", "-f", "TA-s0", "TA-s3")
    until { row("TA-s0") !in it && row("TA-s3") !in it }
  }

  /** Start, Pause, Unpause, Restart (its logs open), Stop, Delete (after a confirmation), each offered only in its status. */
  @Test
  fun `lifecycle actions change the container and the menu follows its status`() {
    val n = "TA-life"
    // ${'$'}${'$'} puts $$ into the script, so each start prints "up-" followed by the shell's
    // PID. exec keeps that shell as the sleeping process.
    docker("rm", "-f", n); docker("create", "--init", "--name", n, "busybox", "sh", "-c", "echo up-${'$'}${'$'}; exec sleep 300")
    dockerTool(); until { "○ ‹Stopped› $n [" in it }
    menu(row(n))
    // A created container offers Start but neither Stop nor Restart.
    assertEquals(listOf("× close", "<run> Start", "Inspect", "View Logs", "Delete", "Copy"), menuLabels())
    click("<run> Start", "| "); reach(n, "running", "● ‹Running›")
    menu(row(n))
    // Only the first six entries have a fixed order; Stop and Delete are only checked for presence
    // below.
    assertEquals(listOf("× close", "<reload> Restart", "<pause> Pause", "Inspect", "View Logs", "Attach"), menuLabels().take(6))
    assertTrue(menuLabels().containsAll(listOf("<stop> Stop", "Delete")), Host.screen)
    click("<pause> Pause", "| "); reach(n, "paused", "‖ ‹Paused›")
    menu(row(n)); assertEquals("<run> Unpause", menuLabels()[1]); click("× close", "| ")
    // Unpause here is the row's hover control, not the menu entry.
    click("<run> ‹Unpause›", row(n)); reach(n, "running", "● ‹Running›")
    val started = docker("inspect", "-f", "{{.State.StartedAt}}", n)
    menuItem(row(n), "<reload> Restart")
    // Restart must open the logs, and the logs must hold one "up-" line per start. Two starts make
    // the split on "up-" give at least three parts. Waits up to 40 seconds.
    until(40) { "── Logs: $n ──" in it && it.substringAfter("── Logs: $n ──").split("up-").size >= 3 }
    // A changed StartedAt shows that the container really restarted.
    assertNotEquals(started, docker("inspect", "-f", "{{.State.StartedAt}}", n))
    reach(n, "running", "● ‹Running›")
    menuItem(row(n), "<stop> Stop"); reach(n, "exited", "○ ‹Stopped›")
    menuItem(row(n), "Delete"); until { "── Delete container ── Delete container $n?" in it }
    // Cancel in the confirmation leaves the container in place.
    click("Cancel"); assertEquals("exited", status(n))
    menuItem(row(n), "Delete"); until { "Delete container $n?" in it }; click("Delete")
    until { row(n) !in it }
    // The anchored filter matches only this exact name, so empty output means the container is
    // gone.
    assertEquals("", docker("ps", "-aq", "--filter", "name=^$n$"))
  }

  /** An action docker refuses shows its error as a notification. */
  @Test
  fun `failing start shows an error notification`() {
    // The command /TA-missing does not exist in the image, so docker start fails.
    docker("rm", "-f", "TA-bad"); docker("create", "--name", "TA-bad", "busybox", "/TA-missing")
    dockerTool(); until { "○ ‹Stopped› TA-bad [" in it }
    click("<run> ‹Start›", row("TA-bad"))
    until { s -> s.lines().any { it.startsWith("Error: Docker:") && "/TA-missing" in it } }
    // The failed start leaves the container in the created state.
    assertEquals("created", status("TA-bad"))
    docker("rm", "-f", "TA-bad")
  }

  /** Inspect shows the JSON, View Logs and Attach follow the output, Open Terminal takes typed input. */
  @Test
  fun `inspect logs attach and terminal`() {
    val n = "TA-io"
    // Prints tick-1, tick-2 and so on once a second, so logs and attach have steady output.
    run(n, "busybox", "sh", "-c", "i=0; while :; do i=${'$'}((i+1)); echo tick-${'$'}i; sleep 1; done")
    dockerTool(); until { "● ‹Running› $n [" in it }
    menuItem(row(n), "Inspect")
    // Docker reports container names with a leading slash.
    until { "── Inspect: $n ── [" in it && "\"Name\": \"/$n\"" in it && "\"Running\": true" in it }
    click("Close"); assertFalse("── Inspect: $n" in Host.screen)
    menuItem(row(n), "View Logs")
    until { "── Logs: $n ──" in it && "tick-1\n" in it.substringAfter("── Logs: $n ──") }
    menuItem(row(n), "Attach")
    until { "tick-" in it.substringAfter("── Attach: $n ──", "") }
    click("<terminal> ‹Open Terminal›", row(n))
    until { "/ # " in it.substringAfter("── Terminal: $n ──", "") }
    // The typed text holds $((6*7)) and $HOSTNAME, not their values. Only a shell running in the
    // container turns them into TA-42-<hostname>, so the match below proves the input reached it.
    type("input", "echo TA-${'$'}((6*7))-${'$'}HOSTNAME\\n")
    // The container's configured hostname, which is expected after TA-42-.
    val id = docker("inspect", "-f", "{{.Config.Hostname}}", n)
    until { "TA-42-$id" in it.substringAfter("── Terminal: $n ──") }
    docker("rm", "-f", n)
  }

  /** The row menu's Copy puts the container's name on the clipboard. */
  @Test
  fun `copy puts the name on the clipboard`() {
    docker("rm", "-f", "TA-cp"); docker("create", "--name", "TA-cp", "busybox", "true")
    // The log length before the action, so that only new entries are searched.
    val from = Screen.log.size
    dockerTool(); until { row("TA-cp") in it }
    menuItem(row("TA-cp"), "Copy")
    until { "clipboard: TA-cp" in Screen.log.drop(from) }
    docker("rm", "-f", "TA-cp")
  }

  /** Local workspace opens the published port; a remote one opens a forwarded port, reused, closed when the container stops. */
  @Test
  fun `port link opens the port or a forwarded one`() {
    val n = "TA-web"
    // httpd serves /w/index.html containing TA-hello on port 80, published on a random loopback
    // port.
    run(n, "-p", "127.0.0.1::80", "busybox", "sh", "-c", "mkdir /w && echo TA-hello > /w/index.html && exec httpd -f -p 80 -h /w")
    val port = docker("port", n, "80").lines().first().substringAfterLast(':')
    dockerTool(); until { ":$port" in it }
    var from = Screen.log.size
    // With a local workspace, the link opens the published port itself.
    click(":$port", row(n)); until { opened(from) == "http://127.0.0.1:$port" }
    val remote = runBlocking {
      // A shared workspace root on host TA-remote makes the workspace remote, so the link must
      // open a forwarded port instead.
      change {
        new(EntityType(SharedWorkspaceRootEntity::class)) { it[Attr<FileAddress>("dirAddress")] = FileAddress(HostId("TA-remote"), ProtocolPath.of("/TA")) }
      }
    }
    try {
      from = Screen.log.size
      click(":$port", row(n)); until { opened(from) != null }
      val url = opened(from)!!
      assertNotEquals("http://127.0.0.1:$port", url)
      // The forward must reach httpd: fetching index.html through it returns TA-hello.
      assertEquals("TA-hello", URI("$url/index.html").toURL().readText().trim())
      from = Screen.log.size
      click(":$port", row(n)); until { opened(from) != null }
      // A second click opens the same URL, so the forward is reused.
      assertEquals(url, opened(from))
      docker("kill", n)
      val p = url.substringAfterLast(':').toInt()
      // Once the container is killed, the forward's local port stops accepting connections.
      until { runCatching { Socket("127.0.0.1", p).close() }.isFailure }
    } finally {
      // The remote root is removed even when an assertion fails, so later tests see a local
      // workspace again.
      runBlocking { change { delete(remote) } }
      docker("rm", "-f", n)
    }
  }

  /** "Open FS View" lists the container's files; folders expand; a new file and a rename reach the container; the view goes with the container. */
  @Test
  fun `file view lists expands creates and renames`() {
    val n = "TA-fs"
    run(n, "busybox", "sleep", "300")
    // Creates a folder holding one file inside the container before the view opens.
    docker("exec", n, "sh", "-c", "mkdir /tmp/TA-dir && touch /tmp/TA-dir/seen.txt")
    dockerTool(); until { "● ‹Running› $n [" in it }
    menuItem(row(n), "<folder-remote> Open FS View")
    // The view opens with the root collapsed.
    until { "── Files @$n ──\n" in it && "▸ /" in it.substringAfter("── Files @$n ──") }
    click("▸ /"); until { "▸ tmp" in it && "▸ etc" in it }
    click("▸ tmp"); until { "▸ TA-dir" in it }
    click("▸ TA-dir"); until { "· seen.txt" in it }
    menuItem("▾ TA-dir", "New File"); until { "] new file name" in it }
    type("new file name", "TA-a.txt\\n")
    until { "· TA-a.txt" in it }
    // The new file exists in the container beside seen.txt.
    assertEquals("TA-a.txt\nseen.txt", docker("exec", n, "ls", "/tmp/TA-dir"))
    menuItem("· TA-a.txt", "Rename"); until { "] rename TA-a.txt to" in it }
    type("rename TA-a.txt to", "TA-b.txt\\n")
    until { "· TA-b.txt" in it && "TA-a.txt" !in it }
    assertEquals("TA-b.txt\nseen.txt", docker("exec", n, "ls", "/tmp/TA-dir"))
    docker("rm", "-f", n)
    // Removing the container closes its file view.
    until { "Files @$n" !in it }
  }
}
