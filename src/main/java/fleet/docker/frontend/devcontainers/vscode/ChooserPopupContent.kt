/*
 * Builds the outer chooser popup as a styled row with 4 dp top padding and the default pointer.
 * Its content passes through ChooserRowContent, then ChooserColumnContent, down to showChooser.
 * All three wrappers pass the same model, working directory and project directory on unchanged.
 */
package fleet.docker.frontend.devcontainers.vscode

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import fleet.api.FileAddress
import fleet.compose.theme.getDefaultPopupModifier
import noria.NoriaContext

internal class ChooserPopupContent(
  private val model: VSCodeModel,
  private val workdirAddress: FileAddress,
  private val projectDir: FileAddress
) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    with(context) {
      // Modifiers apply in chain order, so the row is requested at 160 dp wide with a 240 dp upper
      // bound.
      getDefaultPopupModifier().padding(top = 4.dp).pointerHoverIcon(PointerIcon.Default)
        .width(160.dp).widthIn(max = 240.dp)
        .let { modifier ->
          Row(modifier) {
            // `this` is the RowScope of Row, which ChooserRowContent then casts to NoriaContext.
            ChooserRowContent(model, workdirAddress, projectDir).invoke(this)
          }
        }
    }
  }
}
