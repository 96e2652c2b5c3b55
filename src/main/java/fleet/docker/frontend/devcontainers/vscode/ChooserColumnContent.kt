/*
 * Renders the chooser inside a column by handing the model and both addresses to showChooser.
 */
package fleet.docker.frontend.devcontainers.vscode

import androidx.compose.foundation.layout.ColumnScope
import fleet.api.FileAddress
import noria.NoriaContext

internal class ChooserColumnContent(
  private val model: VSCodeModel,
  private val workdirAddress: FileAddress,
  private val projectDir: FileAddress
) : (ColumnScope) -> Unit {
  override fun invoke(columnScope: ColumnScope) {
    // The cast assumes the column scope is also a NoriaContext; otherwise it throws
    // ClassCastException.
    with(columnScope as NoriaContext) {
      showChooser(model, workdirAddress, projectDir)
    }
  }
}
