/*
 * Reports whether the test-connection action may run: the host field must be non-empty and the
 * last test status must not be an error, so a null status still allows it.
 */
package fleet.docker.frontend.ssh

import noria.NoriaContext
import noria.StateCell
import noria.model.components.TextInputData
import noria.ui.components.TextInputModel

fun NoriaContext.isTestConnectionEnabled(
    hostTextInputModel: TextInputModel,
    testConnectionStatus: StateCell<ConnectionStatus?>,
): Boolean =
    read(hostTextInputModel.state).editor.document.text.charsCount() != 0L && read(testConnectionStatus) !is ConnectionStatus.Error
