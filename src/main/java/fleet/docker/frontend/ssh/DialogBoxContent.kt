/*
 * Builds the SSH connection dialog's body. It reads two Noria state cells: the update-in-progress
 * flag and the latest test-connection status. It then places a DialogBoxBody, centered in a Box,
 * and passes it the four text input models, both state cells, the plugin scope and the dialog
 * entity.
 */
package fleet.docker.frontend.ssh

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Alignment
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.StateCell
import noria.impl.Runtime
import noria.ui.components.TextInputModel

internal class DialogBoxContent(
    private val updateInProgress: StateCell<Boolean>,
    private val testConnectionStatus: StateCell<ConnectionStatus?>,
    private val pluginScope: PluginScope,
    private val hostTextInputModel: TextInputModel,
    private val usernameTextInputModel: TextInputModel,
    private val identityFileTextInputModel: TextInputModel,
    private val portTextInputModel: TextInputModel,
    private val dialog: DockerSSHConnectionDialog,
) : (NoriaContext) -> Unit {
    override fun invoke(noriaCtx: NoriaContext) {
        // Inputs count as available only while updateInProgress holds false.
        val isAvailable = !noriaCtx.read(updateInProgress)
        val connectionStatus = noriaCtx.read(testConnectionStatus)
        // The closure key array lists isAvailable, connectionStatus, pluginScope and
        // testConnectionStatus. It leaves out the text input models, updateInProgress and dialog,
        // even though DialogBoxBody receives those as well.
        noriaCtx.Box(contentAlignment = Alignment.Center,
                     content = Runtime.closure(arrayOf<Any?>(isAvailable, connectionStatus, pluginScope, testConnectionStatus),
                                               DialogBoxBody(isAvailable,
                                                             connectionStatus,
                                                             pluginScope,
                                                             testConnectionStatus,
                                                             hostTextInputModel,
                                                             usernameTextInputModel,
                                                             identityFileTextInputModel,
                                                             portTextInputModel,
                                                             updateInProgress,
                                                             dialog)))
    }
}
