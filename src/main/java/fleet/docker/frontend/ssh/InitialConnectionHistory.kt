/*
 * Initial value for the connection-history state: null, meaning no history yet.
 */
package fleet.docker.frontend.ssh

internal object InitialConnectionHistory : () -> DockerSSHConnectionHistory? {
    override fun invoke(): DockerSSHConnectionHistory?  = null
}
