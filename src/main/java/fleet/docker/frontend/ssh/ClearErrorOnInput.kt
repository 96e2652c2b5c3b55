/*
 * Sets the shared test-connection status cell back to null on every text input, ignoring both the
 * handler scope and the typed text.
 */
package fleet.docker.frontend.ssh

import noria.StateCell
import noria.set
import noria.ui.events.HandlerScope

internal class ClearErrorOnInput(private val testConnectionStatus: StateCell<ConnectionStatus?>) : (HandlerScope, String) -> Unit {
    override fun invoke(handlerScope: HandlerScope, input: String) {
        testConnectionStatus.set(null)
    }

}
