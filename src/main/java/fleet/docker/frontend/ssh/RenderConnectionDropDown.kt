/*
 * Renders a drop-down of saved SSH connections that drives the dialog form. Choosing an entry
 * passes it to the same fill helper that loading the history uses, which updates the selected
 * connection, the four text inputs and the test status together.
 */
package fleet.docker.frontend.ssh

import kotlinx.collections.immutable.PersistentList
import noria.NoriaContext
import noria.StateCell
import noria.ui.components.TextInputModel
import noria.ui.components.dropDownList

fun NoriaContext.renderConnectionDropDown(
    connections: PersistentList<SshConnectionSettings>,
    selectedConnection: StateCell<SshConnectionSettings?>,
    identityFileTextInputModel: TextInputModel,
    hostTextInputModel: TextInputModel,
    portTextInputModel: TextInputModel,
    usernameTextInputModel: TextInputModel,
    testConnectionStatus: StateCell<ConnectionStatus?>,
) {
    // The list is reversed, so the last connection, which loading the history also pre-fills, is
    // shown first.
    dropDownList(
        items = connections.reversed(),
        selectedItem = read(selectedConnection),
        presentation = {
            it?.presentation ?: "None"
        },
        onSelect = {
            DockerSSHConnectionDialog.setFromConnectionSettings(
                selectedConnection,
                identityFileTextInputModel,
                hostTextInputModel,
                portTextInputModel,
                usernameTextInputModel,
                testConnectionStatus,
                it
            )
        }
    )
}
