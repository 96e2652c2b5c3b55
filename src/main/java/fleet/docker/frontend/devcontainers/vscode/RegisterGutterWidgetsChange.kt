/*
 * Runs inside a database change. It rebases the captured widget intervals onto the document's
 * current state and assigns the result to the markup's gutterWidgets, replacing the previous
 * value.
 */
package fleet.docker.frontend.devcontainers.vscode

import andel.CapturedIntervals
import andel.rebase
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.asDocument
import fleet.frontend.document.DocumentMarkupEntity

internal class RegisterGutterWidgetsChange(
  private val markup: DocumentMarkupEntity,
  private val toAdd: CapturedIntervals<Long, DockerVSCodeDevcontainerWidget>
) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    markup.gutterWidgets = rebase(toAdd, markup.document.asDocument())
  }
}
