/*
 * Initial update-in-progress flag: false, so DialogBoxContent starts with inputs available.
 */
package fleet.docker.frontend.ssh

internal object InitialUpdateInProgress : () -> Boolean {
    override fun invoke(): Boolean = false
}
