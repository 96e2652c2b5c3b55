// Stand-in for the host's kernel: changes, sagas and reactive waits over the entity database.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.byEntityType
import fleet.kernel.plugins.PluginScope
import fleet.util.UID
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlin.reflect.KClass
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

interface DurableEntity : Entity { val uid: UID }

open class SharedChangeScope : ChangeScope()
private val scope = SharedChangeScope()

/** Bumped after every committed change. */
val dbVersion: StateFlow<Long> get() = Db.version

internal val logErrors = CoroutineExceptionHandler { _, e -> System.err.println("coroutine failed: $e"); e.printStackTrace() }
/** The host's own coroutine scope (stand-in only). */
val hostScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + logErrors + fleet.dock.api.dockContext)

/** One atomic transaction at a time; it sees its own writes, others see them after it returns. */
suspend fun <T> change(f: ChangeScope.() -> T): T = Db.tx { scope.f() }
fun <T> ChangeScope.shared(f: SharedChangeScope.() -> T): T = scope.f()

/** Starts [block] in the plugin scope and returns at once; cancelled when [entity] is deleted; a failure is logged and stays in the result. */
fun <T> PluginScope.saga(entity: Entity? = null, progressMessage: String? = null, block: suspend CoroutineScope.() -> T): Deferred<T> =
  async {
    try { block() }
    catch (e: Throwable) {
      if (e !is CancellationException) { System.err.println("saga failed: $e"); e.printStackTrace() }
      throw e
    }
  }.also { d -> entity?.let { Db.track(it, d) } }

fun <T> saga(scope: PluginScope, description: String, block: suspend CoroutineScope.() -> T): Deferred<T> = scope.saga(null, description, block)

/** Runs [body] once for every entity of [c], alive now or made later; each run is cancelled when its entity is deleted. Never returns. */
suspend fun <E : Entity> launchOnEachEntity(c: KClass<E>, body: suspend CoroutineScope.(E) -> Unit): Unit = supervisorScope {
  val seen = HashSet<Int>()
  Db.version.collect {
    for (e in byEntityType(c)) if (seen.add(e.eid)) Db.track(e, launch(logErrors) { body(e) })
  }
}
suspend inline fun <reified E : Entity> launchOnEachEntity(noinline body: suspend CoroutineScope.(E) -> Unit) = launchOnEachEntity(E::class, body)

suspend fun waitFor(cond: () -> Boolean) { Db.version.first { cond() } }
suspend fun <T : Any> waitForNotNull(f: () -> T?): T = Db.version.map { f() }.filterNotNull().first()
suspend fun <T : Any> waitForNotNullWithTimeout(timeout: Duration = 60.seconds, f: () -> T?): T =
  withTimeoutOrNull(timeout) { waitForNotNull(f) } ?: throw IllegalStateException("condition not met within $timeout")

/** Runs [body]; if one of [es] is deleted meanwhile, [body] is cancelled and the result is null. */
suspend fun <T> withEntities(vararg es: Entity, body: suspend CoroutineScope.() -> T): T? = coroutineScope {
  val d = async(block = body)
  es.forEach { Db.track(it, d) }
  try { d.await() } catch (e: CancellationException) { ensureActive(); null }
}
