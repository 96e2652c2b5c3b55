/*
 * Drives the settings screen, the SSH connection dialog and the devcontainer.json editor through
 * Host's typed commands, and checks both the screen text and the files they write. Each test puts
 * its own files, named with a TC- prefix, in the settings file's directory. The first two tests
 * restore shared state in finally blocks. All three end on the window page so the next test starts
 * from the usual screen. Saved values are checked as quoted strings in the raw settings text.
 */
package fleet.docker.frontend

import com.jetbrains.rhizomedb.byEntityType
import fleet.common.document.DocumentEntity
import fleet.docker.frontend.Host.click
import fleet.docker.frontend.Host.cmd
import fleet.docker.frontend.Host.docker
import fleet.docker.frontend.Host.el
import fleet.docker.frontend.Host.until
import fleet.kernel.change
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SettingsSshEditorTest {
  private val settingsFile = File(System.getProperty("fleet.settings"))
  private val dir = settingsFile.absoluteFile.parentFile
  /**
   * Returns "" while the file does not exist yet, so the until conditions keep polling instead of
   * throwing.
   */
  private fun settings() = settingsFile.takeIf { it.exists() }?.readText().orEmpty()

  /** The line after "[label]:" (an SSH dialog field). */
  private fun line(label: String) = Host.screen.lines().let { it.getOrElse(it.indexOf("$label:") + 1) { "" } }
  /**
   * If no line is exactly "label:", indexOf gives -1 and line() reads the screen's first line (-1
   * + 1 = 0); the !! then throws if that line has no "[N".
   */
  private fun field(label: String, text: String = "") = cmd("type ${Regex("""\[(\d+)""").find(line(label))!!.groupValues[1]} $text")
  /**
   * An empty path clears the field, which stands for the default executable.
   */
  private fun setExe(path: String = "") = cmd("type ${el("", "Docker executable")} $path")

  /** The placeholder, the schema's error, a saved path used by docker calls, the file chooser, empty = default. */
  @Test
  fun `docker executable setting is checked, saved, used and reset`() {
    val log = File(dir, "TC-docker.log").apply { delete() }
    // The wrapper appends each argument list to TC-docker.log and then execs the real docker, so
    // the log shows which calls went through the configured path.
    val exe = File(dir, "TC-docker").apply {
      writeText("#!/bin/sh\necho \"\$@\" >> $log\nexec docker \"\$@\"\n"); setExecutable(true)
    }
    // The first executable docker on PATH is what the placeholder should report; first() throws if
    // there is none.
    val detected = System.getenv("PATH").split(':').map { File(it, "docker") }.first { it.isFile && it.canExecute() }
    try {
      // Clearing first makes the saved value "docker" whatever an earlier run left behind.
      cmd("settings"); setExe()
      until { "(Detected: $detected)" in it && "\"docker\"" in settings() }
      setExe("$dir/TC-none")
      until { "! File '$dir/TC-none' does not exist" in it }
      assertFalse("TC-none" in settings())
      setExe("$exe")
      until { "\"$exe\"" in settings() }
      Host.dockerTool()
      // A "ps " line in the log proves that the tool listed containers through the wrapper.
      until { "ps " in log.takeIf { f -> f.exists() }?.readText().orEmpty() }
      // as after a restart: the settings document is closed; the settings screen shows the saved path
      runBlocking { change { byEntityType(DocumentEntity::class).filter { it.locationFileAddress?.path?.toNio() == settingsFile.toPath() }.forEach { delete(it) } } }
      cmd("settings"); until { ": $exe]" in it }
      // empty restores the default: later docker calls no longer go through the wrapper
      cmd("settings"); setExe()
      until { "(Detected: $detected)" in it && "\"docker\"" in settings() }
      // With the log gone and a new container created, the tool showing TC-j13 means it has
      // refreshed, and a still-missing log means that call used the default docker.
      log.delete()
      docker("create", "--name", "TC-j13", "busybox", "true")
      Host.dockerTool(); until { "TC-j13" in it }
      assertFalse(log.exists())
      cmd("settings"); click("<folder>")
      // The chooser's path field is taken to be the element numbered just before Cancel.
      cmd("type ${el("Cancel") - 1} $exe\\n")
      until { "\"$exe\"" in settings() && ": $exe]" in it }
    } finally {
      docker("rm", "-f", "TC-j13")
      cmd("settings"); setExe()
      until { "\"docker\"" in settings() }
      cmd("window")
    }
  }

  /** Errors of Test, too-open key fixed, Connect returns the settings into the start, history of 10 newest. */
  @Test
  fun `SSH dialog tests, fixes the key, returns the settings and keeps the history`() {
    // Existing history is saved here and written back at the end, or the file is deleted if there
    // was none.
    val hist = File(System.getProperty("user.home"), ".cache/fleet-stand-in/storage/docker_history-0")
    val saved = hist.takeIf { it.exists() }?.readText()
    val key = File(dir, "TC-key")
    try {
      hist.parentFile.mkdirs()
      // Seeds ten entries, TC-h1 to TC-h10, so the dialog should open with the last one, u@TC-h10.
      hist.writeText((1..10).joinToString(",", """{"connections":[""", "]}") { """{"host":"TC-h$it","user":"u","identityKeyPath":null,"port":null}""" })
      // Needs ~/.ssh/id_ed25519; the rw-r--r-- mode set next is what makes Test report the key as
      // too open.
      File(System.getProperty("user.home"), ".ssh/id_ed25519").copyTo(key, true)
      Files.setPosixFilePermissions(key.toPath(), PosixFilePermissions.fromString("rw-r--r--"))
      // an empty devcontainer.json: the start after Connect stops at once with an error
      val json = File(dir, "TC-ssh/.devcontainer/devcontainer.json").apply { parentFile.mkdirs(); writeText("{}") }
      cmd("open $json"); click("<docker>"); click("Via SSH", "| ")
      until { "▾ u@TC-h10" in it }
      assertTrue(": TC-h10]" in line("Host"), Host.screen)
      field("Host", "127.0.0.1"); field("Username", "root"); field("Port", "1")
      field("Identity file", "$dir/TC-nokey"); click("Test Connection")
      until { "Error: Private key file doesn't exists" in it }
      field("Identity file", "$key"); click("Test Connection")
      until { "Error: Permissions '-rw-r--r--' are too open" in it }
      click("Fix Permissions")
      until { PosixFilePermissions.toString(Files.getPosixFilePermissions(key.toPath())) == "rw-------" }
      click("Test Connection")
      until { "Connection refused" in it }
      field("Port", "22"); click("Test Connection")
      until { "Connection successful" in it }
      click("Connect")
      until { "── Dialog ──" !in it }
      until { "\"$key\"" in hist.readText() }
      assertEquals(10, Regex("\"host\"").findAll(hist.readText()).count(), hist.readText())
      // reopened: the newest entry fills the form; the drop-down lists the 10 newest, newest first
      click("<docker>"); click("Via SSH", "| ")
      until { ": $key]" in line("Identity file") }
      click("▾")
      val items = Host.screen.lines().mapNotNull { Regex("""^\| \[\d+] (.+)$""").find(it)?.groupValues?.get(1) } - "× close"
      // Popup lines look like "| [N] text"; the expected order is the new entry, then TC-h10 down
      // to TC-h2.
      assertEquals(listOf("root@127.0.0.1:22") + (10 downTo 2).map { "u@TC-h$it" }, items)
      click("u@TC-h5", "| ")
      assertTrue(": TC-h5]" in line("Host"), Host.screen)
      click("Remove From History")
      until { ": TC-h4]" in line("Host") }
      assertFalse("TC-h5\"" in hist.readText())
      click("Cancel")
      until { "── Dialog ──" !in it }
    } finally {
      if (saved != null) hist.writeText(saved) else hist.delete()
      key.delete()
      cmd("window")
    }
  }

  /** A devcontainer.json (comment lines allowed) gets the media type and the gutter popup; others do not. */
  @Test
  fun `devcontainer json gets the Dev Container type and the start popup`() {
    val d = File(dir, "TC-ed/.devcontainer").apply { mkdirs() }
    // The leading comment line checks that comments do not stop the file being recognised.
    val ok = File(d, "devcontainer.json").apply { writeText("// a comment\n{\"image\": \"busybox\"}\n") }
    cmd("open $ok")
    until { "── devcontainer.json (Dev Container) ──" in it && "<docker>" in it }
    click("<docker>")
    // el fails the test when a label is missing, so these two calls assert that both popup items
    // exist.
    el("Locally", "| "); el("Via SSH", "| ")
    click("× close", "| ")
    assertFalse("Via SSH" in Host.screen, Host.screen)
    val bad = File(dir, "TC-ed/bad/devcontainer.json").apply { parentFile.mkdirs(); writeText("{ not json") }
    cmd("open $bad")
    // Invalid JSON still gets the media type but no start icon; this is checked at once, without
    // until.
    assertTrue("── devcontainer.json (Dev Container) ──" in Host.screen && "<docker>" !in Host.screen, Host.screen)
    cmd("open ${File(d, "other.json").apply { writeText("{}") }}")
    assertTrue(Host.screen.lines().any { it.startsWith("── other.json") && "Dev Container" !in it }, Host.screen)
    cmd("window")
  }
}
