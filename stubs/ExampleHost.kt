// Stand-in for the host program itself: starts the stand-in kernel, loads DockerPlugin, opens a window and takes typed commands.
import androidx.compose.foundation.layout.Column
import fleet.docker.frontend.DockerPlugin
import fleet.docker.frontend.connector.ColumnContentLambda
import fleet.docker.frontend.utils.DockerActionIds
import fleet.frontend.actions.performAction
import fleet.frontend.document.openDocument
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.openWindow
import fleet.frontend.layout.renderWindow
import fleet.frontend.settings.openSettingsDocument
import fleet.frontend.settings.renderSettings
import fleet.kernel.dbVersion
import fleet.kernel.plugins.loadPlugin
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import noria.NoriaContext
import noria.Screen
import noria.scope
import kotlin.system.exitProcess

class ExampleHost private constructor(val window: WindowEntity) {
  private var page: NoriaContext.() -> Unit = { renderWindow(window) }
  private var settingsOpened = 0

  /** Runs one typed command and returns the screen after it, or null for `quit`. */
  suspend fun command(line: String): String? {
    val words = line.trim().split(Regex("\\s+"), limit = 3)
    val n = words.getOrNull(1)?.toIntOrNull() ?: 0
    when (words[0]) {
      "open" -> {
        page = { renderWindow(window) }
        val what = line.trim().removePrefix("open").trim()
        if (what == "docker") performAction(DockerActionIds.JumpToDockerTool.id) else openDocument(what)
      }
      "show", "" -> {}
      "click" -> Screen.click(n)
      "type" -> Screen.type(n, words.getOrElse(2) { "" })
      "menu" -> Screen.menu(n)
      // each `settings` opens the settings screen anew, with the settings document open and fresh editor state
      "settings" -> { openSettingsDocument(); val key = "settings-${++settingsOpened}"; page = { scope(key) { renderSettings() } } }
      "connect" -> page = { Column { ColumnContentLambda(this) }; renderWindow(window) }
      "window" -> page = { renderWindow(window) }
      "wait" -> delay(((words.getOrNull(1)?.toDoubleOrNull() ?: 1.0) * 1000).toLong())
      "quit" -> return null
      else -> return "commands: open docker | open FILE | show | click N | type N TEXT | menu N | settings | connect | window | wait SECONDS | quit"
    }
    settle()
    return Screen.render(page)
  }

  /** Waits until the entity database has been quiet for a moment (at most 5 s). */
  private suspend fun settle() {
    var last = -1L
    repeat(25) {
      delay(200)
      if (dbVersion.value == last) return
      last = dbVersion.value
    }
  }

  companion object {
    suspend fun start(): ExampleHost {
      loadPlugin(DockerPlugin)
      return ExampleHost(openWindow()).also { it.settle() }
    }
  }
}

fun main(): Unit = runBlocking {
  val host = ExampleHost.start()
  println(host.command("show"))
  while (true) {
    print("> "); System.out.flush()
    val out = host.command(readLine() ?: "quit") ?: break
    println(out)
  }
  exitProcess(0)
}
