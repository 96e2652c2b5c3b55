/*
 * Draws the SSH connection dialog from per-dialog noria state: a history of saved connections
 * loaded once in the background, a drop-down and a remove button over that history, the shared
 * form, and a Connect button. Choosing or removing a history entry refills the four fields through
 * setFromConnectionSettings. Connect tests and saves the settings, and closes the dialog only when
 * that succeeds.
 */
package fleet.docker.frontend.ssh

import fleet.compose.theme.components.Button
import fleet.compose.theme.components.UiText
import fleet.frontend.layout.dialogRenderer
import fleet.frontend.localPluginScope
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.saga
import noria.NoriaContext
import noria.set
import noria.state
import noria.ui.components.textInputModel

// Renders an open DockerSSHConnectionDialog: the history drop-down, the form and the Connect button.
internal fun NoriaContext.renderDockerSSHConnectionDialog(dialog: DockerSSHConnectionDialog) {
  val pluginScope = localPluginScope.current
  val updateInProgress = state(InitialUpdateInProgress)
  val testConnectionStatus = state(InitialTestConnectionStatus)
  val connectionHistory = state(InitialConnectionHistory)
  val selectedConnection = state(InitialSelectedConnection)
  // One handler, built on testConnectionStatus, serves as the onInput of all four fields.
  val clearError = ClearErrorOnInput(testConnectionStatus)
  val host = textInputModel(state = state(HostTextInputModelInit), onInput = clearError)
  val username = textInputModel(state = state(UsernameTextInputModelInit), onInput = clearError)
  val identityFile = textInputModel(state = state(IdentityFileTextInputModelInit), onInput = clearError)
  val port = textInputModel(state = state(PortTextInputModelInit), onInput = clearError)
  val historyRequested = state { false }

  UiText("Connect to Docker via SSH")
  // The flag is set before the saga starts, so renders that happen before the load ends do not
  // launch a second load.
  if (!read(historyRequested)) {
    set(historyRequested, true)
    pluginScope.saga {
      loadConnectionHistory(connectionHistory, selectedConnection, identityFile, host, port, username, testConnectionStatus)
    }
  }
  val history = read(connectionHistory)
  // The history block stays hidden until the load has produced a history with at least one entry.
  if (history != null && history.connections.isNotEmpty()) {
    renderConnectionDropDown(history.connections, selectedConnection, identityFile, host, port, username, testConnectionStatus)
    read(selectedConnection)?.let { selected ->
      Button(text = "Remove From History", onClick = {
        pluginScope.saga {
          // Removal returns the new history and the entry to select next. A null selection empties
          // the fields.
          val (newHistory, newSelection) = history.removeConnection(selected)
          set(connectionHistory, newHistory)
          DockerSSHConnectionDialog.setFromConnectionSettings(selectedConnection, identityFile, host, port, username, testConnectionStatus, newSelection)
        }
      })
    }
  }
  // The form receives the same cells, so the history and the form edit and show one shared state.
  DialogBoxContent(updateInProgress, testConnectionStatus, pluginScope, host, username, identityFile, port, dialog)(this)
  // Connect tests the settings and, on success, returns them and closes; the window's own buttons cancel.
  Button(text = "Connect", onClick = {
    pluginScope.saga {
      // When testConnectionAndSave returns false, the dialog stays open with the fields as typed.
      if (testConnectionAndSave(dialog, connectionHistory, host, username, identityFile, port, updateInProgress, pluginScope, testConnectionStatus)) {
        change { dialog.delete() }
      }
    }
  })
}

// Plug-in load: how the window shows the SSH dialog.
fun ContributionScope.registerDockerSSHConnectionDialog() {
  dialogRenderer(DockerSSHConnectionDialog::class) { renderDockerSSHConnectionDialog(it) }
}
