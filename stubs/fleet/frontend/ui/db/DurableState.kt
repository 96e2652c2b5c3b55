// Stand-in for the host's entity-keyed UI state: a cell per (entity, key) that outlives renders.
package fleet.frontend.ui.db

import com.jetbrains.rhizomedb.Entity
import noria.*
import java.util.concurrent.ConcurrentHashMap

private val cells = ConcurrentHashMap<Pair<Entity, String>, StateCell<*>>()

@Suppress("UNCHECKED_CAST")
fun <T> NoriaContext.durableState(entity: Entity, key: String, init: () -> T): StateCell<T> =
  cells.getOrPut(entity to key) { StateCell(init()) } as StateCell<T>
