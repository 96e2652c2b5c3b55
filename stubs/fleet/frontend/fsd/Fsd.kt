// Stand-in for the host's file-open dialog: the window shows it as an input taking a typed path.
package fleet.frontend.fsd

import fleet.api.FileAddress
import fleet.frontend.layout.*

class OpenDialog(val window: WindowEntity?, val initial: FileAddress?, val onOk: suspend (FileAddress) -> ConfirmDialogCommand)

@Volatile
var openDialog: OpenDialog? = null

fun showOpenDialog(window: WindowEntity?, initialFileAddress: FileAddress?, onOk: suspend (FileAddress) -> ConfirmDialogCommand) {
  openDialog = OpenDialog(window, initialFileAddress, onOk)
}
