// Stand-in for the host's plugin model: a plugin loads its contributions into a scope that lives as long as it.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.change
import fleet.kernel.hostScope
import fleet.kernel.logErrors
import kotlinx.coroutines.*
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

interface Plugin { fun ContributionScope.load() }

class PluginScope(val plugin: Plugin) : CoroutineScope {
  override val coroutineContext = SupervisorJob(hostScope.coroutineContext.job) + Dispatchers.Default + logErrors + fleet.dock.api.dockContext
}

/** Receiver of a plugin's registrations; runs inside the loading change. */
class ContributionScope(val pluginScope: PluginScope) : ChangeScope()

private val scopes = ConcurrentHashMap<Plugin, PluginScope>()

/** Host side: makes the plugin's scope and runs its load() in one change. */
suspend fun loadPlugin(plugin: Plugin): PluginScope {
  val s = PluginScope(plugin)
  scopes[plugin] = s
  change { with(plugin) { ContributionScope(s).load() } }
  return s
}

fun findPluginScope(plugin: Plugin): PluginScope = scopes[plugin] ?: error("plugin $plugin is not loaded")

/** A coroutine of the plugin scope, cancelled when the plugin ends. */
fun ContributionScope.worker(name: String = "", body: suspend CoroutineScope.() -> Unit) {
  pluginScope.launch(CoroutineName(name), block = body)
}

/** Runs [action] once, when this entity is deleted or [scope] ends, whichever comes first. */
fun Entity.onDispose(scope: PluginScope, action: () -> Unit) {
  val once = AtomicBoolean()
  val run = { if (once.compareAndSet(false, true)) action() }
  val h = scope.coroutineContext.job.invokeOnCompletion { run() }
  Db.onDelete(this) { h.dispose(); run() }
}
