/*
 * Loads the saved SSH connection history, stores it in the shared history cell, and pre-fills the
 * dialog's form from the last saved connection. The same fill helper is used when the user picks
 * an entry in the connection drop-down.
 */
package fleet.docker.frontend.ssh

import noria.StateCell
import noria.set
import noria.ui.components.TextInputModel

suspend fun loadConnectionHistory(
    connectionHistory: StateCell<DockerSSHConnectionHistory?>,
    selectedConnection: StateCell<SshConnectionSettings?>,
    identityFileTextInputModel: TextInputModel,
    hostTextInputModel: TextInputModel,
    portTextInputModel: TextInputModel,
    usernameTextInputModel: TextInputModel,
    testConnectionStatus: StateCell<ConnectionStatus?>,
) {
    val history = getSshConnectionHistory()
    set(
        connectionHistory,
        history
    )
    // An empty history leaves the selection and all fields unchanged.
    history.connections.lastOrNull()?.let {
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
}
