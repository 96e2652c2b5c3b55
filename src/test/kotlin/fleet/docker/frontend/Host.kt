package fleet.docker.frontend

import ExampleHost
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.fail

/** The example host with DockerPlugin loaded, shared by all tests (the host is one per process), driven by typed commands. */
object Host {
  private val host: ExampleHost by lazy { runBlocking { ExampleHost.start() } }
  var screen = ""
    private set

  @Synchronized
  fun cmd(command: String): String = runBlocking { host.command(command)!! }.also { screen = it }

  /** Number of the first element whose label starts with [label], on the first line containing [on] (any line if null). */
  fun el(label: String, on: String? = null): Int {
    val lines = screen.lines().filter { on == null || on in it }
    for (line in lines) {
      Regex("""\[(\d+)(: [^\]]*)?]( [^\[]*)?""").findAll(line).forEach { m ->
        if ((m.groupValues[3].trim() + m.groupValues[2].removePrefix(": ")).startsWith(label)) return m.groupValues[1].toInt()
      }
    }
    fail<Unit>("no element '$label'${on?.let { " on a line with '$it'" } ?: ""} in:\n$screen")
    return 0
  }

  /** The row element (first number) of the first line containing [text]. */
  fun row(text: String): Int = el("", text)

  fun click(label: String, on: String? = null) = cmd("click ${el(label, on)}")
  fun type(label: String, text: String, on: String? = null) = cmd("type ${el(label, on)} $text")
  fun menu(text: String) = cmd("menu ${row(text)}")
  fun menuItem(rowText: String, item: String): String { menu(rowText); return click(item, "| ") }

  /** Shows the screen again until [cond] holds (at most [seconds]), then returns it. */
  fun until(seconds: Int = 30, cond: (String) -> Boolean): String {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!cond(cmd("show"))) if (System.currentTimeMillis() > end) fail<Unit>("timed out; screen:\n$screen")
    return screen
  }

  /** Opens the Docker tool with both groups expanded. */
  fun dockerTool(): String {
    cmd("window"); cmd("open docker")
    until { "Containers" in it && "Images" in it }
    if ("▸ Containers" in screen) click("▸ Containers")
    if ("▸ Images" in screen) click("▸ Images")
    return screen
  }

  /** Runs the real docker CLI and returns its output. */
  fun docker(vararg args: String): String {
    val p = ProcessBuilder(listOf("docker") + args).redirectErrorStream(true).start()
    val out = p.inputStream.readBytes().decodeToString().trim()
    p.waitFor()
    return out
  }

  fun status(container: String) = docker("inspect", "-f", "{{.State.Status}}", container)
}
