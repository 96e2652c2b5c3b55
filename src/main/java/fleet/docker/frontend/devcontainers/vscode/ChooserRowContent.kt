/*
 * Middle wrapper of the chooser popup: opens a Column inside the row and passes the same model and
 * directories to ChooserColumnContent.
 */
package fleet.docker.frontend.devcontainers.vscode

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import fleet.api.FileAddress
import noria.NoriaContext

internal class ChooserRowContent(
  private val model: VSCodeModel,
  private val workdirAddress: FileAddress,
  private val projectDir: FileAddress
) : (RowScope) -> Unit {
  override fun invoke(rowScope: RowScope) {
    // The cast assumes the row scope is also a NoriaContext; otherwise it throws
    // ClassCastException.
    with(rowScope as NoriaContext) {
      Column {
        ChooserColumnContent(model, workdirAddress, projectDir).invoke(this)
      }
    }
  }
}
