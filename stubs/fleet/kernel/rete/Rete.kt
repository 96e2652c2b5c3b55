// Stand-in for the host's reactive queries: re-evaluated after every change, only new values are emitted.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Db
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class Query<T>(val f: () -> T) {
  val flow: Flow<T> get() = Db.version.map { f() }.distinctUntilChanged()
}

fun <T> query(f: () -> T): Query<T> = Query(f)
/** Emits the current value, then each different one; never completes. */
suspend fun <T> Query<T>.collect(f: suspend (T) -> Unit) = flow.collect { f(it) }
@JvmName("collectQuery") suspend fun <T> collect(q: Query<T>, f: suspend (T) -> Unit) = q.collect(f)
suspend fun <T> Query<T>.first(): T = flow.first()
