/*
 * Helpers shared by the SSH dialog's renderer and its form. They fill the four fields from saved
 * settings, read them back into SshConnectionSettings and run a test connection, keeping every
 * result in noria state cells that the UI reads. A test raises updateInProgress while it runs and
 * stores its outcome in testConnectionStatus, where the form and Connect find it.
 */
package fleet.docker.frontend.ssh

import fleet.api.HostId
import fleet.common.ExecService
import fleet.common.fs.service
import fleet.docker.frontend.components.DialogWithPromise
import fleet.frontend.layout.lastFocusedWindow
import fleet.kernel.plugins.PluginScope
import noria.StateCell
import noria.readNonReactive
import noria.set
import noria.ui.components.TextInputModel
import noria.ui.components.createTextInputData

// Asks for the settings of an SSH host that runs Docker; completes its promise once a test connection succeeded.
interface DockerSSHConnectionDialog : DialogWithPromise<SshConnectionSettings> {
  companion object {
    /**
     * The parameter order (identity file, host, port, username) differs from getSettings, so
     * callers must pass the models in exactly this order. Null settings empties every field and
     * clears the selection. The test status is reset in every case, so a result for the old values
     * is never shown beside new ones.
     */
    fun setFromConnectionSettings(
      selectedConnection: StateCell<SshConnectionSettings?>,
      identityFileTextInputModel: TextInputModel,
      hostTextInputModel: TextInputModel,
      portTextInputModel: TextInputModel,
      usernameTextInputModel: TextInputModel,
      testConnectionStatus: StateCell<ConnectionStatus?>,
      settings: SshConnectionSettings?,
    ) {
      set(selectedConnection, settings)
      set(hostTextInputModel.state, createTextInputData(settings?.host ?: ""))
      set(usernameTextInputModel.state, createTextInputData(settings?.user ?: ""))
      set(identityFileTextInputModel.state, createTextInputData(settings?.identityKeyPath ?: ""))
      set(portTextInputModel.state, createTextInputData(settings?.port?.toString() ?: ""))
      set(testConnectionStatus, null)
    }

    fun getSettings(
      hostTextInputModel: TextInputModel,
      usernameTextInputModel: TextInputModel,
      identityFileTextInputModel: TextInputModel,
      portTextInputModel: TextInputModel,
    ): SshConnectionSettings {
      // Blank or whitespace-only text becomes null; for example "  " gives null and " root " gives
      // "root".
      fun TextInputModel.value(): String? = readNonReactive(state).editor.document.text.toString().trim().ifEmpty { null }
      // Host has no null form and falls back to "". A port that is not a whole number, such as
      // "22a", becomes null, while "22" becomes 22.
      return SshConnectionSettings(
        host = hostTextInputModel.value() ?: "",
        user = usernameTextInputModel.value(),
        identityKeyPath = identityFileTextInputModel.value(),
        port = portTextInputModel.value()?.toIntOrNull(),
      )
    }

    suspend fun tryConnect(
      updateInProgress: StateCell<Boolean>,
      pluginScope: PluginScope,
      dialog: DockerSSHConnectionDialog,
      testConnectionStatus: StateCell<ConnectionStatus?>,
      settings: SshConnectionSettings,
    ): ConnectionStatus {
      set(updateInProgress, true)
      try {
        // checkNotNull throws when the local host has no ExecService; the finally block below
        // still clears the progress flag in that case.
        val executor = SshExecutor(checkNotNull(service<ExecService>(HostId.Local)), settings, pluginScope, lastFocusedWindow())
        // checkConnection returns an error, or null on success; null maps to Ok.
        val status = executor.checkConnection()?.let { ConnectionStatus.Error(it) } ?: ConnectionStatus.Ok
        set(testConnectionStatus, status)
        return status
      }
      finally {
        set(updateInProgress, false)
      }
    }
  }
}

/**
 * The outcome of one test connection. A null in the status cell means no test has run since the
 * fields were last set.
 */
sealed interface ConnectionStatus {
  data object Ok : ConnectionStatus
  data class Error(val error: SshExecutor.TestConnectionError) : ConnectionStatus
}
