/*
 * Initial selected connection: null, so no SSH connection settings are chosen.
 */
package fleet.docker.frontend.ssh

internal object InitialSelectedConnection : () -> SshConnectionSettings? {
    override fun invoke(): SshConnectionSettings? = null
}
