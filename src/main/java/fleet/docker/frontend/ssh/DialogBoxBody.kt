/*
 * Renders the SSH settings form as a function of a BoxScope: four labelled text fields, and then,
 * only when the dialog is available, a Test Connection button and the result of the last test. The
 * button reads the fields when it is clicked and runs DockerSSHConnectionDialog.tryConnect in a
 * saga, which writes testConnectionStatus. The result shown comes from the connectionStatus passed
 * in at construction, so a new result appears only when the form is built again with it.
 */
package fleet.docker.frontend.ssh

import androidx.compose.foundation.layout.BoxScope
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.UiText
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import noria.NoriaContext
import noria.StateCell
import noria.set
import noria.ui.components.TextInputModel
import noria.ui.components.textInput

// The form of the SSH dialog: the four fields, the test button and the result of the last test.
internal class DialogBoxBody(
  private val isAvailable: Boolean,
  private val connectionStatus: ConnectionStatus?,
  private val pluginScope: PluginScope,
  private val testConnectionStatus: StateCell<ConnectionStatus?>,
  private val hostTextInputModel: TextInputModel,
  private val usernameTextInputModel: TextInputModel,
  private val identityFileTextInputModel: TextInputModel,
  private val portTextInputModel: TextInputModel,
  private val updateInProgress: StateCell<Boolean>,
  private val dialog: DockerSSHConnectionDialog,
) : (BoxScope) -> Unit {
  override fun invoke(scope: BoxScope) {
    with(scope as NoriaContext) {
      for ((label, model) in listOf("Host" to hostTextInputModel, "Username" to usernameTextInputModel,
                                    "Identity file" to identityFileTextInputModel, "Port" to portTextInputModel)) {
        UiText("$label:")
        textInput(model = model, placeholder = { UiText(label) })
      }
      // While the dialog is not available, the button and any status are left out and only this
      // line shows under the fields.
      if (!isAvailable) {
        UiText("Testing connection\u2026")
        return
      }
      // isTestConnectionEnabled decides from the host field and the current test status whether
      // the button is shown.
      if (isTestConnectionEnabled(hostTextInputModel, testConnectionStatus)) {
        Button(text = "Test Connection", onClick = {
          val settings = DockerSSHConnectionDialog.getSettings(hostTextInputModel, usernameTextInputModel, identityFileTextInputModel, portTextInputModel)
          pluginScope.saga { DockerSSHConnectionDialog.tryConnect(updateInProgress, pluginScope, dialog, testConnectionStatus, settings) }
        })
      }
      when (val status = connectionStatus) {
        null -> {}
        ConnectionStatus.Ok -> UiText("Connection successful")
        is ConnectionStatus.Error -> {
          UiText("Error: ${status.error.message}")
          // Copied to a local val so that the smart cast to TooOpenPermissions still holds inside
          // the click lambda.
          val error = status.error
          if (error is SshExecutor.TestConnectionError.TooOpenPermissions) {
            Button(text = "Fix Permissions", onClick = {
              pluginScope.saga {
                // The call returns a remaining problem or null. Null clears the test status; a
                // problem is wrapped in IdentityFileGenericError, so it replaces the permission
                // error on screen.
                val problem = error.fix()
                set(testConnectionStatus, problem?.let { ConnectionStatus.Error(SshExecutor.TestConnectionError.IdentityFileGenericError(it)) })
              }
            })
          }
        }
      }
    }
  }
}
