// Stand-in for the host's output view: the streamed text of an entity with output.
package fleet.frontend.run.impl.terminal.view

import com.jetbrains.rhizomedb.Entity
import fleet.frontend.layout.uiLine
import noria.NoriaContext

/** An entity whose [output] grows while its producer runs (e.g. a build log). */
interface EntityWithOutput : Entity {
  val output: String
}

fun NoriaContext.outputView(entity: EntityWithOutput) {
  entity.output.lines().takeLast(40).forEach { uiLine(it) }
}
