/*
 * Initial test-connection status: null, the same value ClearErrorOnInput resets it to.
 */
package fleet.docker.frontend.ssh

internal object InitialTestConnectionStatus : () -> ConnectionStatus? {
    override fun invoke(): ConnectionStatus? = null
}
