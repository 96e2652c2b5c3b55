// Stand-in for the host's run sessions and terminals: a run task's command line really runs through the host's ExecService, and a run view shows its output and takes typed input.
package fleet.frontend.run.impl.terminal

import com.jetbrains.rhizomedb.*
import fleet.api.*
import fleet.common.ExecService
import fleet.common.fs.service
import fleet.common.run.api.*
import fleet.frontend.layout.*
import fleet.frontend.navigation.*
import fleet.frontend.pathText
import fleet.frontend.user.currentUser
import fleet.kernel.*
import fleet.navigation.frontend.api.*
import fleet.protocol.run.*
import fleet.rpc.core.Blob
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json
import noria.NoriaContext
import java.util.concurrent.ConcurrentHashMap

interface TerminalTabEntity : Entity {
  var runTaskRequestEntity: RunTaskRequestEntity
}

class TerminalContext {
  val output = StringBuffer()
  internal val input = Channel<Blob>(Channel.UNLIMITED)

  suspend fun sendInput(text: String, isSecret: Boolean) {
    input.send(Blob(text.encodeToByteArray()))
  }
}

private val contexts = ConcurrentHashMap<RunNodeEntity, TerminalContext>()

fun terminalContext(runNode: RunNodeEntity): TerminalContext? = contexts[runNode]

private val escapes = Regex("\u001B\\[[0-9;?]*[ -/]*[@-~]|\u001B[()][A-Za-z0-9]|\r")

/** The output (last lines) and an input line whose text is sent with a newline. */
fun NoriaContext.runView(ctx: TerminalContext) {
  ctx.output.toString().replace(escapes, "").lines().takeLast(30).forEach { uiLine(it) }
  uiInput("input") { t -> handle { ctx.sendInput(t + "\n", isSecret = false) } }
}

/** Host start: every run task request is run; a terminal is a run of the shell in its folder. */
suspend fun startRunTasks() {
  if (viewTypesReady.getAndSet(true)) return
  registerViewType(terminalViewTypeId) {
    displayName = "Terminal"
    defaultPosition = ToolPosition.BottomPanel
    Open { location ->
      val dir = (location as TerminalLocation.New).dir
      val user = currentUser()
      val req = change {
        new(RunTaskRequestEntity::class) {
          requestor = user
          runTask = RunTask(taskName = "Terminal", type = CommandLineTask.TYPE, workingDirectory = dir,
                            configuration = Json.encodeToJsonElement(CommandLineTask.serializer(), CommandLineTask("/bin/sh", emptyList())))
          hidden = true
        }
      }
      val tab = waitForNotNull { lookupOne(TerminalTabEntity::runTaskRequestEntity, req) }
      val ctx = waitForNotNull { req.runNodeEntity?.let(::terminalContext) }
      View(tab) { Renderer { runView(ctx) } }
    }
  }
  hostScope.launch { launchOnEachEntity<RunTaskRequestEntity> { run(it) } }
}

private val viewTypesReady = java.util.concurrent.atomic.AtomicBoolean()

private suspend fun CoroutineScope.run(req: RunTaskRequestEntity) {
  val task = req.runTask
  if (task.type != CommandLineTask.TYPE) return
  val cmd = Json.decodeFromJsonElement(CommandLineTask.serializer(), task.configuration)
  val exec = waitForNotNull { service<ExecService>(task.workingDirectory.hostId) }
  val ctx = TerminalContext()
  val (node, tab) = change {
    val node = new(RunNodeEntity::class) { status = RunNodeStatus.RUNNING }
    contexts[node] = ctx
    req.runNodeEntity = node
    node to new(TerminalTabEntity::class) { runTaskRequestEntity = req }
  }
  if (!req.hidden) openView(lastFocusedWindow(), "run", tab, task.taskName, ToolPosition.BottomPanel, tab) { runView(ctx) }
  val out = Channel<Blob>(Channel.UNLIMITED)
  launch { for (b in out) ctx.output.append(b.bytes.decodeToString()) }
  val control = Channel<Blob>()
  withEntities(tab) {
    val code = when (val r = exec.exec(cmd.exe, cmd.args, pathText(task.workingDirectory), null, ctx.input, control, out, out, Pty(120, 40, true))) {
      is RpcResult.Success -> try {
        r.value.exitCode.await().exitCode
      } finally {
        control.close()
      }
      is RpcResult.Failure -> {
        ctx.output.append(r.error.toString())
        -1
      }
    }
    ctx.output.append("\n[exit code $code]")
    change { if (node.exists()) node.status = if (code == 0) RunNodeStatus.SUCCEED else RunNodeStatus.FAILED }
  }
}
