/*
 * Builds connection settings from the four form inputs, tests them through the dialog's connect
 * helper, and on success resolves the dialog's promise and records the settings in the history. It
 * returns true only for an Ok status.
 */
package fleet.docker.frontend.ssh

import fleet.kernel.saga
import fleet.kernel.plugins.PluginScope
import noria.StateCell
import noria.readNonReactive
import noria.set
import noria.ui.components.TextInputModel

suspend fun testConnectionAndSave(
    dialog: DockerSSHConnectionDialog,
    connectionHistory: StateCell<DockerSSHConnectionHistory?>,
    hostTextInputModel: TextInputModel,
    usernameTextInputModel: TextInputModel,
    identityFileTextInputModel: TextInputModel,
    portTextInputModel: TextInputModel,
    updateInProgress: StateCell<Boolean>,
    pluginScope: PluginScope,
    testConnectionStatus: StateCell<ConnectionStatus?>,
): Boolean {
    val settings = DockerSSHConnectionDialog.getSettings(
        hostTextInputModel,
        usernameTextInputModel,
        identityFileTextInputModel,
        portTextInputModel,
    )
    // Any status other than Ok returns false and leaves the promise and history untouched, so the
    // dialog can be retried.
    return when (DockerSSHConnectionDialog.tryConnect(
        updateInProgress,
        pluginScope,
        dialog,
        testConnectionStatus,
        settings
    )) {
        ConnectionStatus.Ok -> {
            // The dialog's result is settled before the history is saved, so the caller does not
            // wait for persistence.
            dialog.promise.complete(settings)
            val history = readNonReactive(connectionHistory)
            // If the history has not been loaded yet, the successful connection is not recorded.
            if (history != null) {
                // Persist the successful connection in the background
                pluginScope.saga {
                    val newHistory = history.addConnectionToHistory(settings)
                    set(connectionHistory, newHistory)
                }
            }
            true
        }

        else -> false
    }
}
